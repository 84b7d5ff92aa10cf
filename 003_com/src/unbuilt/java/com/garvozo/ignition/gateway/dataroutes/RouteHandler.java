package com.garvozo.ignition.gateway.dataroutes;

import javax.servlet.http.HttpServletResponse;

/**
 * A {@link RouteHandler} is what is going to handle the actual logic inside of an HTTP request.
 * It may take any action it wishes based on any information contained within the request that
 * is delivered, and may return an arbitrary {@link Object} value to denote its response.
 * <p>
 * The return type of any given {@link RouteHandler} is almost certainly going to depend on the
 * action performed. Though, barring any additional {@link ResponseRenderer ResponseRenderers}
 * down the chain in the case of a success, what the handler returns is what you're gonna get
 * on the client end, or it will be converted to a String, anyway.
 * <p>
 * In the case of a {@link RouteGroup.RouteMounter#type(String)} of something that returns textual
 * data, a String return is obviously what you want. If that type was application/json, it might be an
 * org.json or Gson-style object, but, again, if there is no further rendering, it will, in the end,
 * be translated to a String. The same is true for any other class type. You are responsible for
 * understanding how the client will interpret it, and, likewise, writing your {@link ResponseRenderer}s
 * appropriately.
 * <p>
 * Because of the variability in delivered data formats, it is <em>imperative</em> that these
 * {@link ResponseRenderer ResponseRenderers} check the class of the objects passed to them and
 * act appropriately; a json renderer that isn't expecting some textual type to be delivered might
 * fail and respond with an exception, and a renderer chain where no renderers are provided will
 * not even be given a String. At this point, whatever sort of object is returned by your handler
 * will be translated after a recursive toString invocation for nested types. In the case of JSON,
 * this would mean that the first object in the chain has to by of a type that your Json framework
 * can reason about. It could run into a nested type lower in the JSON blob that could be null,
 * and it could throw an error. This is when you would need a {@link ResponseRenderer} configured
 * to handle these types. <strong>Make sure you are responsible for ensuring these cases!</strong>
 */
@FunctionalInterface
public interface RouteHandler {

    /**
     * Mounted {@link RouteHandler} functions must provide some logic useful in producing
     * a client response to this request. The returned object is a whatever the client ultimately
     * receives; if you return an object that needs a {@link ResponseRenderer} to translate into
     * a String, you <em>must</em> provide one, or the client could receive something like
     * "FooModel@Foo1234". The client probably won't do much with that response,
     * and you won't get a return code that suggests that anything went wrong; the client may not
     * even realize it happened. So be diligent.
     *
     * @param requestData The overly complex (but understandable) {@link RequestContext}
     *                    object wrapping up all relevant data from the incoming request.
     * @return An arbitrary object that will then be passed on to the {@link ResponseRenderer}
     * chain. Make sure is is the correct type for your case, knowing what renderers you've chained.
     * @throws Exception Even checked exceptions can be thrown from this blackhole of code you've written
     *                   to handle all the difficult process-y stuff for your route. Any checked or runtime
     *                   exception generated here will be handled by the enclosing {@link DataRoutesServlet},
     *                   and the most sensible transformation will be chosen to communicate this back to
     *                   the client app. This will probably be JSON, so it might make sense to put
     *                   some relevant data in there before you toss the exception. Could get <em>ugly</em>,
     *                   even if the exception's toString is ok.
     */
    Object handle(RequestContext requestData, HttpServletResponse response) throws Exception;

}
