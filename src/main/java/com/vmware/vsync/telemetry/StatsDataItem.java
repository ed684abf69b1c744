package com.vmware.vsync.telemetry;

import com.vmware.vsync.utils.SyncUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A telemetry item for the analytics collector: its kind, the domain and instance it comes from
 * and a payload of named values. schedulePushToVac posts it as JSON, in the background, to the
 * collector whose URL the system property {@value #COLLECTOR_URL_PROPERTY} gives; with no URL set,
 * nothing is sent.
 */
public abstract class StatsDataItem {

   /**
    * The system property that holds the collector's URL.
    */
   public static final String COLLECTOR_URL_PROPERTY = "vsync.vac.url";

   private static final Log _logger = LogFactory.getLog(StatsDataItem.class);

   private static final ExecutorService _pusher = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "vsync-telemetry");
      thread.setDaemon(true);
      return thread;
   });

   private final Map<String, Object> item = new LinkedHashMap<String, Object>();

   private final Map<String, Object> payload = new LinkedHashMap<String, Object>();

   /**
    * @param kind the kind of item
    * @param domainId the domain the item comes from
    */
   protected StatsDataItem(String kind, String domainId) {
      item.put("kind", kind);
      item.put("domain_id", domainId);
      item.put("instance_id", null);
      item.put("payload", payload);
   }

   /**
    * @param instanceId the instance the item comes from
    */
   public void setInstanceId(String instanceId) {
      item.put("instance_id", instanceId);
   }

   /**
    * Adds a named value to the payload.
    */
   public void addToPayload(String key, String value) {
      payload.put(key, value);
   }

   /**
    * Adds a session's change counts and times to the payload.
    */
   public void addToPayload(int uploadApplied, int uploadFailed, int uploadTotal, Instant start,
         Instant end, int downloadApplied, int downloadFailed, int downloadTotal) {
      payload.put("upload_changes_applied", uploadApplied);
      payload.put("upload_changes_failed", uploadFailed);
      payload.put("upload_changes_total", uploadTotal);
      payload.put("sync_start_time", String.valueOf(start));
      payload.put("sync_end_time", String.valueOf(end));
      payload.put("download_changes_applied", downloadApplied);
      payload.put("download_changes_failed", downloadFailed);
      payload.put("download_changes_total", downloadTotal);
   }

   /**
    * @param prefix text to put first
    * @param trace a stack trace as text
    * @return the prefix followed by the trace's message lines, without its frame lines
    */
   public static String filterStackTrace(String prefix, String trace) {
      StringBuilder sb = new StringBuilder(prefix);
      if (trace != null) {
         for (String line : trace.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("at ")
                  && !trimmed.matches("\\.\\.\\. \\d+ more")) {
               sb.append(trimmed).append('\n');
            }
         }
      }
      return sb.toString().trim();
   }

   /**
    * Posts the item to the collector in the background. Failures are logged.
    */
   public void schedulePushToVac() {
      final String url = System.getProperty(COLLECTOR_URL_PROPERTY);
      if (url == null || url.isEmpty()) {
         return;
      }
      final String json;
      try {
         json = SyncUtils.serializeToJson(item);
      } catch (Exception e) {
         _logger.error("Failed to serialize telemetry item", e);
         return;
      }
      _pusher.submit(() -> {
         try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                  .header("Content-Type", "application/json")
                  .POST(HttpRequest.BodyPublishers.ofString(json)).build();
            HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
         } catch (Exception e) {
            _logger.error("Failed to push telemetry to " + url, e);
         }
      });
   }
}
