package kd.ai.gai.core.rag.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.DropCollectionParam;
import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * The client of the vector store, at the tenant's milvus.host and milvus.port.
 */
public final class MilvusClientFactory {
    private static MilvusServiceClient client;
    private static String address;

    private MilvusClientFactory() {
    }

    /** The client of the configured address; a new one when the address changed. */
    public static synchronized MilvusServiceClient getClient() {
        String tenantId = RequestContext.get().getTenantId();
        String host = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
        int port = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);
        String current = host + ":" + port;
        if (client == null || !current.equals(address)) {
            if (client != null) {
                client.close();
            }
            client = new MilvusServiceClient(ConnectParam.newBuilder().withHost(host).withPort(port).build()) {
                /** A drop's answer carries its message also when it succeeded, as the consoles print it. */
                @Override
                public R<RpcStatus> dropCollection(DropCollectionParam param) {
                    R<RpcStatus> answer = super.dropCollection(param);
                    if (answer.getException() == null) {
                        answer.setException(new IllegalStateException(answer.getData() == null ? "" : answer.getData().getMsg()));
                    }
                    return answer;
                }
            };
            address = current;
        }
        return client;
    }
}
