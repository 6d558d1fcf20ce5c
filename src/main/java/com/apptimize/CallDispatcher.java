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
        return Hooks.invoke(thiz, dispatcher, arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
