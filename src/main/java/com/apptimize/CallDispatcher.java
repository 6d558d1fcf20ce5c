package com.apptimize;

/**
 * CallDispatcher
 * Dispatches calls to method instances
 */
public class CallDispatcher {
    /**
     * dispatchCall
     * Delegates the method invocation to the hook looked up by the passed id.
     * @param id the id of the hook to invoke
     * @param arg1 - arg6 the arguments to pass to the invoked hook
     */
    public static Object dispatchCall(Object thiz, long id,
                               Object arg1, Object arg2,
                               Object arg3, Object arg4,
                               Object arg5, Object arg6) {
        ReflectiveCheck dispatcher = ReflectiveCheck.forId(id);
        // arg1 is the default result, arg2.. the hooked method's arguments
        Object[] arguments = {arg2, arg3, arg4, arg5, arg6};
        return Hooks.invokeHooked(thiz, dispatcher.method, arg1, java.util.Arrays.copyOf(arguments, dispatcher.method.getParameterTypes().length));
    }
}
