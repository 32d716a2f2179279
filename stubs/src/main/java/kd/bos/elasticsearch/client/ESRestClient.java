// Stand-in for the platform's kd.bos.elasticsearch.client.ESRestClient: the Elasticsearch low-level RestClient.
package kd.bos.elasticsearch.client;

import java.io.IOException;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class ESRestClient implements AutoCloseable {
    private final RestClient restClient;

    public ESRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public Response execute(Request request) throws IOException {
        return restClient.performRequest(request);
    }

    @Override
    public void close() throws IOException {
        restClient.close();
    }
}
