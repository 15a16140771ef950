package kd.ai.gai.core.rag.milvus;

import java.util.HashMap;
import java.util.Map;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.DropCollectionParam;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

/**
 * The client of the vector store, at the tenant's milvus.host and milvus.port. When the store
 * cannot be reached, a client that is not connected is handed out instead (and the next call tries
 * again): its calls fail with "not connected" and its health check answers null.
 */
public final class MilvusClientFactory {
    private static final Log LOG = LogFactory.getLog(MilvusClientFactory.class);
    /** One client per address, kept open: a client handed out may still be in use. */
    private static final Map<String, MilvusServiceClient> CLIENTS = new HashMap<>();

    private MilvusClientFactory() {
    }

    /** The client of the configured address; a new one for an address not met before. */
    public static synchronized MilvusServiceClient getClient() {
        String tenantId = RequestContext.get().getTenantId();
        String host = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
        int port = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);
        String current = host + ":" + port;
        MilvusServiceClient client = CLIENTS.get(current);
        if (client == null) {
            try {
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
            } catch (RuntimeException e) {
                LOG.error("the vector store at " + current + " cannot be reached", e);
                return NotConnected.create();
            }
            CLIENTS.put(current, client);
        }
        return client;
    }

    /** A client with no channel: the SDK answers each call "not connected"; the health check answers null. */
    private static final class NotConnected extends MilvusServiceClient {
        private NotConnected(MilvusServiceClient connected) {
            super(connected);
        }

        /** Made without connecting, as the SDK's only public constructor connects at once. */
        static MilvusServiceClient create() {
            try {
                java.lang.reflect.Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                f.setAccessible(true);
                Object unsafe = f.get(null);
                return (MilvusServiceClient) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, NotConnected.class);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public R<CheckHealthResponse> checkHealth() {
            return null;
        }
    }
}
