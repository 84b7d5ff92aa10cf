package com.garvozo.ignition.gateway.web.components;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.resource.PackageResourceReference;

/**
 * A component that is an image but uses JavaScript to change images when the mouse is over or clicks the image. All
 * images are preloaded through scripts added to the header response.
 */
public class MouseOverImage extends Image {
    private static Random rand = new Random();

    private static String randomString(int len) {
        if (len <= 0) {
            return "";
        }

        final StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            // Each character is an uppercase ASCII letter, A to Z, so the name is also a valid
            // JavaScript identifier part.
            sb.append((char) (65 + rand.nextInt(26)));
        }

        return sb.toString();
    }

    protected String uniqueImageName;

    protected Map<String, PackageResourceReference> images = new HashMap<String, PackageResourceReference>();

    protected MouseOverImage(final String id, final IModel altText, final PackageResourceReference mainImage) {
        super(id, mainImage);
        if (altText != null)
            add(new AttributeModifier("alt", altText));

        // Ten random letters keep two images on one page from sharing a name; uniqueness is only
        // probable, not checked.
        uniqueImageName = "Image_" + randomString(10);
        add(new AttributeModifier("name", Model.of(uniqueImageName)));

        // Registered under "main" so the script variable Name_main exists for mouse-out and toggle
        // handlers.
        addImage("main", mainImage);
    }

    /**
     * Add a mouse over and mouse click image.
     *
     * @param id           the component id
     * @param altText      the alt text model. May be null.
     * @param mainImage    the main image to use
     * @param mouseOver    the image to use when the mouse is over this component
     * @param pressedImage the image to use when the mouse button is down
     */
    public MouseOverImage(final String id, final IModel altText, final PackageResourceReference mainImage, final PackageResourceReference mouseOver, final PackageResourceReference pressedImage) {
        this(id, altText, mainImage);

        addImage("hover", mouseOver);
        addImage("pressed", pressedImage);

        initMouseEvents();
    }

    /**
     * Add a mouse over and mouse click image.
     *
     * @param id            the component id
     * @param altText       the alt text model. May be null.
     * @param mainImage     the main image to use
     * @param toggledImage  the image to use when object is toggled
     * @param hoverImage    the image to use when the mouse is over this component
     * @param pressedImage  the image to use when the mouse button is down
     * @param toggledPressedImage the image to use when both toggled and mouse is over
     * @param styling       only used to signal this to be called otherwise unused param must be passed.
     */
    public MouseOverImage(final String id, final IModel altText, final PackageResourceReference mainImage, final PackageResourceReference toggledImage, final PackageResourceReference hoverImage, final PackageResourceReference pressedImage, final PackageResourceReference toggledPressedImage, String styling) {
        this(id, altText, mainImage);

        addImage("toggled", toggledImage);
        addImage("hover", hoverImage);
        addImage("pressed", pressedImage);
        addImage("toggledHover", toggledPressedImage);

        add(new Behavior() {

            @Override
            public void renderHead(Component component, IHeaderResponse response) {
                StringBuilder js = new StringBuilder();
                js.append("var " + uniqueImageName + "_togglestate=0;");
                // These maps reference the Name_main and Name_toggled variables created in
                // renderHead, so this script only works once the preload script has defined them;
                // a missing toggled image leaves Name_toggled undefined.
                js.append("var UU_main_images={0:UU_main, 1:UU_toggled};".replace("UU", uniqueImageName));
                js.append("var UU_hover_images={0:UU_hover, 1:UU_toggledHover};".replace("UU", uniqueImageName));
                // A null id means the script is not deduplicated by id.
                response.render(JavaScriptHeaderItem.forScript(js.toString(), null));
            }
        });

        // Toggle handlers index the maps by the toggle state, which is 0 or 1.
        initToggleMouseEvents();
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        StringBuilder js = new StringBuilder();

        for (Map.Entry<String, PackageResourceReference> ref : images.entrySet()) {
            // Each registered image is preloaded into a global variable named Name_key, for
            // example Image_ABCDEFGHIJ_hover.
            String url = RequestCycle.get().urlFor(ref.getValue(), null).toString();
            js.append(uniqueImageName + "_" + ref.getKey() + " = new Image();\n");
            js.append(uniqueImageName + "_" + ref.getKey() + ".src = \"" + url + "\";\n");
        }

        StringBuilder js2 = new StringBuilder();
        js2.append("function display(imgName, imgUrl) {\n");
        // Skips the swap when the target variable is undefined, so a missing optional image leaves
        // the current picture.
        js2.append("if (document.images && typeof imgUrl != 'undefined')\n");
        js2.append("document[imgName].src = imgUrl.src;\n");
        js2.append("}\n");

        response.render(JavaScriptHeaderItem.forScript(js.toString(), null));
        // The display function has no unique name, so every instance on a page emits the same
        // global definition.
        response.render(JavaScriptHeaderItem.forScript(js2.toString(), null));
    }

    protected void initToggleMouseEvents() {
        if (images.containsKey("hover")) {
            add(new AttributeModifier("onmouseover", Model.of("display('UU', UU_hover_images[UU_togglestate]);".replace("UU", uniqueImageName))));
            add(new AttributeModifier("onmouseout", Model.of("display('UU', UU_main_images[UU_togglestate]);".replace("UU", uniqueImageName))));
        }

        if (images.containsKey("pressed")) {
            add(new AttributeModifier("onmousedown", Model.of("display('UU', UU_pressed);".replace("UU", uniqueImageName))));

            if (images.containsKey("hover")) {
                // (state+1)%2 flips between 0 and 1 on each release, then shows the hover image
                // for the new state.
                add(new AttributeModifier("onmouseup", Model.of("UU_togglestate=(UU_togglestate+1)%2;display('UU', UU_hover_images[UU_togglestate]);".replace("UU", uniqueImageName))));
            } else {
                add(new AttributeModifier("onmouseup", Model.of("UU_togglestate=(UU_togglestate+1)%2;display('UU', UU_main_images[UU_togglestate]);".replace("UU", uniqueImageName))));
            }
        }
    }

    protected void initMouseEvents() {
        if (images.containsKey("hover")) {
            add(new AttributeModifier("onmouseover", Model.of("display('" + uniqueImageName + "', " + uniqueImageName + "_hover);")));
            add(new AttributeModifier("onmouseout", Model.of("display('" + uniqueImageName + "', " + uniqueImageName + "_main);")));
        }

        if (images.containsKey("pressed")) {
            add(new AttributeModifier("onmousedown", Model.of("display('" + uniqueImageName + "', " + uniqueImageName + "_pressed);")));

            if (images.containsKey("hover")) {
                // After release the pointer is still over the image, so hover is shown when it
                // exists, otherwise main.
                add(new AttributeModifier("onmouseup", Model.of("display('" + uniqueImageName + "', " + uniqueImageName + "_hover);")));
            } else {
                add(new AttributeModifier("onmouseup", Model.of("display('" + uniqueImageName + "', " + uniqueImageName + "_main);")));
            }
        }
    }

    protected void addImage(final String name, final PackageResourceReference img) {
        // Null images are skipped, so the handler setup decides which events to wire by which keys
        // are present.
        if (img != null)
            images.put(name, img);
    }
}
