/*
 * An AJAX submit button that shows a busy image during a request and disables itself on click to
 * stop repeat submits. The browser disables it through the click script. After a submit or a
 * validation error, the server enables it again and adds it, plus any feedback panel, to the
 * response so both redraw.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.pages.Config;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxIndicatorAware;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.ajax.markup.html.AjaxIndicatorAppender;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.resource.PackageResourceReference;

public class IAAjaxIndicatorButton extends AjaxButton implements IAjaxIndicatorAware {
   /**
    * The appender adds the indicator element, and getAjaxIndicatorMarkupId exposes its id so the
    * AJAX call shows and hides that element.
    */
   private final AjaxIndicatorAppender indicatorAppender = new AjaxIndicatorAppender() {
      protected CharSequence getIndicatorUrl() {
         PackageResourceReference res = new PackageResourceReference(Config.class, "res/ia_busy_indicator.gif");
         return RequestCycle.get().urlFor(res, null);
      }
   };

   /**
    * May be null; when set, it is redrawn after every submit outcome.
    */
   FeedbackPanel feedback;

   public IAAjaxIndicatorButton(String id, IModel<String> model) {
      this(id, model, null);
   }

   public IAAjaxIndicatorButton(String id, IModel<String> model, FeedbackPanel feedback) {
      super(id, model);
      this.feedback = feedback;
      this.add(new Behavior[]{this.indicatorAppender});
   }

   public String getAjaxIndicatorMarkupId() {
      return this.indicatorAppender.getMarkupId();
   }

   protected void onError(AjaxRequestTarget target, Form<?> form) {
      // The browser disabled the button, so it is enabled here and added to the target to redraw
      // it in the enabled state.
      this.setEnabled(true);
      target.add(new Component[]{this});
      if (this.feedback != null) {
         target.add(new Component[]{this.feedback});
      }

   }

   protected void onAfterSubmit(AjaxRequestTarget target, Form<?> form) {
      this.setEnabled(true);
      target.add(new Component[]{this});
      if (this.feedback != null) {
         target.add(new Component[]{this.feedback});
      }

   }

   protected String getOnClickScript() {
      return "this.disabled = true;";
   }
}
