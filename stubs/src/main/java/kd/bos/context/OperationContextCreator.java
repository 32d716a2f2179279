// Stand-in for the platform's kd.bos.context.OperationContextCreator: makes sure the thread has a RequestContext for platform work.
package kd.bos.context;

public class OperationContextCreator {

    public static RequestContext getOrCreateForBos() {
        return RequestContext.getOrCreate();
    }
}
