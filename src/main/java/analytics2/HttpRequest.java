/*
 * Generic HTTP request that holds request and response objects with their serializers. execute
 * sends the request only when a URL is set and the loaded config is enabled. A null or unknown
 * method defaults to GET.
 */
package analytics2;

import android.util.Log;

import java.net.HttpURLConnection;

public final class HttpRequest<RequestObjectType, ResponseObjectType> extends BaseRequest {
   public HttpRequest.Transform<RequestObjectType, ResponseObjectType> transform;
   public RequestObjectType request;
   public ResponseObjectType response;
   public Serializer<RequestObjectType> requestSerializer;
   public Serializer<ResponseObjectType> responseSerializer;

   public interface Transform<RequestObjectType, ResponseObjectType> {
   }

   @Override
   public final void execute() {
      this.listener = new BaseRequest.Listener() {
      };

      try {
         if (this.url != null && ConfigHolder.get().config.enabled) {
            if (this.method == null || Method.kUnknown.equals(this.method)) {
               this.method = Method.kGet;
            }

            this.sendRequest();
         }
      } catch (Exception e) {
         Log.getStackTraceString(e);
         HttpURLConnection conn = this.connection;
         if (conn != null) {
            conn.getReadTimeout();
            this.connection.getConnectTimeout();
         }
      } finally {
         // This runs on every path, including skipped sends and exceptions, so the timeout timer
         // is stopped and the request released each time execute runs.
         this.canceller.cancelTimer();
         this.release();
      }

   }
}
