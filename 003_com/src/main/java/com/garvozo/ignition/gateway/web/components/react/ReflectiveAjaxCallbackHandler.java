/*
 * Dispatches a component's ajax callbacks to methods on a source object, chosen by name and marked
 * with InvokableJSON or InvokableWicket. respond sorts each request by HTTP method. A JSON POST
 * names its target in a "method" field and gets back the JSONObject that method returns. A GET
 * with _wicketAjax=true names it in a "method" parameter and gets back an AjaxRequestTarget that
 * the method fills; other GETs go to respondGet for subclasses. Lookups go through a lazily built
 * cache keyed by method name, and bad requests or unusable methods become 500 error handlers,
 * while exceptions thrown by an invoked method propagate to the caller.
 */
package com.garvozo.ignition.gateway.web.components.react;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.handler.TextRequestHandler;
import org.apache.wicket.request.http.handler.ErrorCodeRequestHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for creating ajax callback handlers that process their ajax requests
 * by finding an annotated method on some source object.
 */
public class ReflectiveAjaxCallbackHandler implements AjaxCallbackHandler
{
    /**
     * Object whose annotated public methods are looked up and invoked; the one-argument
     * constructor makes it the component itself.
     */
    private final Object methodSource;
    // needed for ajax updates
    private final Component component;

    /**
     * Maps a method name to the method, or to an empty Optional when no annotated method has that
     * name. Being transient, it is null after deserialization, and cache() builds it again on
     * first use.
     */
    private transient LoadingCache<String, Optional<Method>> invokableMethods;

    public ReflectiveAjaxCallbackHandler(Component componentAndMethodSource)
    {
        this(componentAndMethodSource, componentAndMethodSource);
    }

    /**
     * Separates the object that carries the handler methods from the component whose application
     * and page are used for Wicket ajax responses.
     */
    public ReflectiveAjaxCallbackHandler(Object methodSource, Component component)
    {
        this.methodSource = methodSource;
        this.component = component;
    }


    private LoadingCache<String, Optional<Method>> cache()
    {
        // Built here rather than in the constructor so that a deserialized handler, whose
        // transient field is null, gets a fresh cache; the cache has no size limit.
        if (this.invokableMethods == null) this.invokableMethods = CacheBuilder.newBuilder().build( new MethodLoader());
        return this.invokableMethods;
    }

    private LoggerEx logger()
    {
        // Looked up on each call by the runtime class name, so subclasses log under their own name
        // and no logger is held in a field.
        return LogUtil.getLogger(this.getClass().getName());
    }

    @Override
    public IRequestHandler respond( final HttpServletRequest hsr)
        throws Exception
    {
        String method = hsr.getMethod();
        // defaultString turns a missing content type into an empty string, so the contains check
        // below never runs on null.
        String contentType = StringUtils.defaultString( hsr.getContentType());
        logger().debugf("Handling ajax callback, method=%s, contentType=%s", method, contentType);

        // Content type is matched by substring, so "application/json; charset=UTF-8" also
        // qualifies.
        if (("POST".equals(method)) && (contentType.contains( "application/json")))
            return respondJsonPost( hsr);

        if ("GET".equals(method)) {
            if ("true".equals(hsr.getParameter("_wicketAjax"))){
                return respondWicketAjax(hsr);
            } else {
                return respondGet( hsr);
            }
        }
        // Reached by PUT, DELETE and the like, and by a POST without a JSON content type.
        return new ErrorCodeRequestHandler( 500, "Unknown ajax callback type");
    }

    /**
     * Default for plain GETs; subclasses override it to serve them.
     */
    protected IRequestHandler respondGet(HttpServletRequest hsr){
         return new ErrorCodeRequestHandler( 500, "GET not implemented at this address");
    }

    protected IRequestHandler respondJsonPost( final HttpServletRequest hsr)
        throws Exception
    {
        JSONObject argument;

        try {
            // Reads the whole body first; a blank body, bad JSON or a read error each yields a 500
            // with the reason, before any method lookup.
            String jsonString = IOUtils.toString(hsr.getReader());
            if (StringUtils.isNotBlank( jsonString)) {
                logger().tracef("Received json message: %s", jsonString);
                argument = new JSONObject(jsonString);
            } else {
                logger().error("Argument required");
                return new ErrorCodeRequestHandler( 500, "Argument Required");
            }
        } catch (JSONException ex) {
            logger().error("Error parsing message from frontend", ex);
            return new ErrorCodeRequestHandler( 500, ex.toString());
        } catch (IOException ex) {
            logger().error("Error reading message from frontend", ex);
            return new ErrorCodeRequestHandler( 500, ex.toString());
        }

        if (!argument.has("method")) return new ErrorCodeRequestHandler(500, "Missing method.");
        String methodName = argument.getString("method");
        // getUnchecked runs MethodLoader only on a miss, and empty results are cached too, so an
        // unknown name is scanned for once per handler instance.
        Optional<Method> method = cache().getUnchecked(methodName);

        if (!method.isPresent())
            return new ErrorCodeRequestHandler(500, String.format("Method \"%s\" not found.", methodName));

        Method m = method.get();

        // A method carrying only InvokableWicket is found by the loader but refused here, so a
        // JSON POST cannot reach it.
        if (m.isAnnotationPresent(InvokableJSON.class))
            return respondInvokableJson( argument, m);
        else
            return new ErrorCodeRequestHandler(500, String.format("Unknown method \"%s\"", m.getName()));
    }

    public IRequestHandler respondInvokableJson( JSONObject argument, Method method) throws Exception
    {
        // The declared return type must be exactly JSONObject; a method declared to return a
        // subclass is refused.
        if (method.getReturnType() != JSONObject.class)
            return new ErrorCodeRequestHandler( 500, String.format("Method \"%s\" does not return json.", method));

        JSONObject returnValue = null;
        Class<?>[] params = method.getParameterTypes();

        // Only two shapes are invoked: no parameters, or a single JSONObject that receives the
        // whole parsed request, "method" key included. Any other signature, or a null return,
        // leaves returnValue null and ends in the incompatible-parameters error.
        if (params.length == 0) returnValue = (JSONObject) method.invoke( methodSource);
        if ((params.length == 1) && (params[0] == JSONObject.class))
            returnValue = (JSONObject) method.invoke( methodSource, argument);

        if (returnValue != null) {
            String responseEncoded = returnValue.toString();
            logger().tracef("Responding with: %s", responseEncoded);
            return new TextRequestHandler( "application/json", "UTF-8", responseEncoded);
        }

        return new ErrorCodeRequestHandler(500, String.format("Method \"%s\" parameters incompatible.", method));

    }

    protected IRequestHandler respondWicketAjax(HttpServletRequest hsr) throws Exception{
        String methodName = hsr.getParameter("method");
        if (StringUtils.isBlank(methodName)) return new ErrorCodeRequestHandler(500, "Missing method.");

        Optional<Method> method = cache().getUnchecked(methodName);

        if (!method.isPresent())
            return new ErrorCodeRequestHandler(500, String.format("Method \"%s\" not found.", methodName));

        Method m = method.get();

        // Likewise a method carrying only InvokableJSON is refused on this path.
        if (m.isAnnotationPresent(InvokableWicket.class))
            return respondInvokableWicket( hsr, m);
        else
            return new ErrorCodeRequestHandler(500, String.format("Unknown method \"%s\"", m.getName()));
    }

    public IRequestHandler respondInvokableWicket( final HttpServletRequest request, Method method) throws Exception{
        Class<?>[] params = method.getParameterTypes();
        // The parameters must be exactly HttpServletRequest then AjaxRequestTarget, in that order.
        if( ! ( params.length == 2 && params[0] == HttpServletRequest.class && params[1] == AjaxRequestTarget.class) )
            return new ErrorCodeRequestHandler(500, String.format("Method \"%s\" parameters incompatible.", method));

        WebApplication app = (WebApplication) component.getApplication();
        // The target is built for the component's page through its application, handed to the
        // method to add components or scripts, and then returned as the handler that renders the
        // ajax response.
        AjaxRequestTarget target = app.newAjaxRequestTarget(component.getPage());
        method.invoke( methodSource, request, target);
        return target;

    }

    @SuppressWarnings("NullableProblems")
    private class MethodLoader extends CacheLoader<String, Optional<Method>>
    {
        @Override
        public Optional<Method> load( String key)
            throws Exception
        {
            // getMethods lists public methods, inherited ones included, in no set order, so among
            // overloads of one name the method chosen is whichever annotated match comes first.
            for (Method m : methodSource.getClass().getMethods()) {
                if (((m.getName().equals( key)))
                        && (m.isAnnotationPresent(InvokableJSON.class) || m.isAnnotationPresent(InvokableWicket.class))) {
                    // Lets a public method declared in a class that is not itself public, such as
                    // an inner or anonymous class, be invoked reflectively.
                    m.setAccessible( true);
                    return Optional.of(m);
                }
            }

            return Optional.empty();
        }
    }
}
