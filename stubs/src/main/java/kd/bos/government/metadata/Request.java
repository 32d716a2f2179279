// Stand-in for the platform's kd.bos.government.metadata.Request: one request to the monitor metadata store.
package kd.bos.government.metadata;

public interface Request {
}
