/*
 * Tests how EnvoyEndpointUtil rewrites service URLs to pass through a local sidecar on port 1080,
 * depending on a switch kept by FssUtil, and how it reads a server's SHA-1 certificate thumbprint.
 * The switch is shared state, so switchOff clears it after every test. The thumbprint test needs
 * the openssl command, which it runs to make a certificate and serve it on a free port.
 */
package com.vmware.globalutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvoyEndpointUtilTest {

   /**
    * A colon-separated thumbprint; routed URLs carry it with the colons removed.
    */
   private static final String TP = "AB:CD:EF:01:23:45:67:89:AB:CD:EF:01:23:45:67:89:AB:CD:EF:01";

   /**
    * Resets the shared switch so that no test sees another test's setting.
    */
   @AfterEach
   void switchOff() throws Exception {
      FssUtil.setEnvoySidecarFssState(false);
   }

   @Test
   void fssUtilWritesAndReadsTheSidecarSwitch() throws Exception {
      FssUtil.setEnvoySidecarFssState(true);
      assertTrue(FssUtil.getEnvoySidecarFssState());
      // A null state reads back as off.
      FssUtil.setEnvoySidecarFssState(null);
      assertFalse(FssUtil.getEnvoySidecarFssState());
   }

   @Test
   void urlsGoThroughTheSidecarWhileTheSwitchIsOn() throws Exception {
      FssUtil.setEnvoySidecarFssState(true);

      // A local URL keeps its path but goes to the sidecar over plain http.
      assertEquals("http://localhost:1080/sdk", EnvoyEndpointUtil.getEnvoyUri("https://localhost/sdk"));
      assertEquals("http://localhost:1080/lookupservice/sdk",
            EnvoyEndpointUtil.getUri(EnvoyEndpointUtil.EndpointType.LOOKUP_SERVICE).toString());
      // An external https URL without a port is routed under external-vecs with port 443 filled
      // in.
      String vecs = EnvoyEndpointUtil.getEnvoyUri("https://vc.example.com/sdk");
      assertEquals("http://localhost:1080/external-vecs/http1/vc.example.com/443/sdk", vecs);
      // Giving a thumbprint routes under external-tp instead, keeping the explicit port and the
      // full path.
      URI tp = EnvoyEndpointUtil.getEnvoyUri(new URI("https://vc.example.com:8443/sdk/x"), TP, false);
      assertEquals("http://localhost:1080/external-tp/http1/vc.example.com/8443/"
            + TP.replace(":", "") + "/sdk/x", tp.toString());
      // already an envoy url: left as it is
      assertEquals(vecs, EnvoyEndpointUtil.getEnvoyUri(vecs));

      // Converting back yields https with the port written out, even when the original URL omitted
      // it.
      assertEquals("https://vc.example.com:443/sdk", EnvoyEndpointUtil.getNonEnvoyExternalUrl(vecs));
      // routed with a thumbprint, a url converts back to its host, port and base path
      URI api = EnvoyEndpointUtil.getEnvoyUri(new URI("https://vc.example.com:9443/api"), TP, false);
      assertEquals("https://vc.example.com:9443/api", EnvoyEndpointUtil.getNonEnvoyExternalUrl(api.toString()));
      // the whole endpoint path comes back, and a plain http url without a port is routed to port 80
      assertEquals("https://vc.example.com:8443/sdk/x", EnvoyEndpointUtil.getNonEnvoyExternalUrl(tp.toString()));
      assertEquals("http://localhost:1080/external-vecs/http1/vc.example.com/80/sdk",
            EnvoyEndpointUtil.getEnvoyUri("http://vc.example.com/sdk"));
      // For a routed URL the original host is returned, not localhost; getOriginalPath likewise
      // drops the routing prefix.
      assertEquals("vc.example.com", EnvoyEndpointUtil.getHostname(tp));
      assertEquals("localhost", EnvoyEndpointUtil.getHostname(new URI("http://localhost:1080/sdk")));
      assertEquals("/sdk/x", EnvoyEndpointUtil.getOriginalPath(tp));
      assertEquals("/sdk", EnvoyEndpointUtil.getOriginalPath(new URI(vecs)));

      // The gRPC protocol attribute makes the endpoint route over http2 instead of http1.
      Endpoint grpc = new Endpoint(new URI("https://vc.example.com/grpc"), "grpc",
            new Attribute[] {new Attribute("Protocol", "gRPC")});
      // An endpoint with no attributes and a local host is routed to the sidecar's local path.
      Endpoint plain = new Endpoint(new URI("https://localhost/lookupservice/sdk"), "lookup", null);
      EnvoyEndpointUtil.applyEnvoyUrls(List.of(grpc, plain));
      assertEquals("http://localhost:1080/external-vecs/http2/vc.example.com/443/grpc",
            grpc.getUrl().toString());
      assertEquals("http://localhost:1080/lookupservice/sdk", plain.getUrl().toString());

      EnvoyEndpointUtil.applyNonEnvoyUrl(grpc);
      assertEquals("https://vc.example.com:443/grpc", grpc.getUrl().toString());
      // Only external routes are undone, so the local endpoint keeps its sidecar URL.
      EnvoyEndpointUtil.applyNonEnvoyUrl(plain);
      assertEquals("http://localhost:1080/lookupservice/sdk", plain.getUrl().toString());
   }

   /**
    * Relies on the switch being off, which switchOff restores after every test.
    */
   @Test
   void urlsAreLeftAloneWhileTheSwitchIsOff() throws Exception {
      assertEquals("https://vc.example.com/sdk", EnvoyEndpointUtil.getEnvoyUri("https://vc.example.com/sdk"));
      String vecs = "http://localhost:1080/external-vecs/http1/vc.example.com/443/sdk";
      assertEquals(vecs, EnvoyEndpointUtil.getNonEnvoyExternalUrl(vecs));
      // While the switch is off, a routed URL is not decoded, so its host reads as localhost.
      assertEquals("localhost", EnvoyEndpointUtil.getHostname(new URI(vecs)));
      Endpoint endpoint = new Endpoint(new URI("https://vc.example.com/sdk"), "lookup", null);
      EnvoyEndpointUtil.applyEnvoyUrls(new Endpoint[] {endpoint}, TP);
      assertEquals("https://vc.example.com/sdk", endpoint.getUrl().toString());
   }

   @Test
   void thumbprintIsTheServersSha1Fingerprint(@TempDir Path dir) throws Exception {
      File key = dir.resolve("key.pem").toFile();
      File cert = dir.resolve("cert.pem").toFile();
      // Makes a one-day self-signed key and certificate in the temporary folder; the expected
      // value is openssl's SHA-1 fingerprint with everything up to "=" removed.
      run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj",
            "/CN=localhost", "-keyout", key.getPath(), "-out", cert.getPath());
      String expected = run("openssl", "x509", "-noout", "-fingerprint", "-sha1", "-in", cert.getPath())
            .trim().replaceAll("^.*=", "");
      int port;
      // Binding port 0 picks a free port, which is released at once so s_server can bind it.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      // The server's output goes to a file, so it never fills a pipe and stalls the server.
      Process server = new ProcessBuilder("openssl", "s_server", "-quiet", "-accept",
            String.valueOf(port), "-cert", cert.getPath(), "-key", key.getPath())
            .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
      try {
         awaitPort(port);
         assertEquals(expected, EnvoyEndpointUtil.getThumbprint("localhost", port));
         // a routed url is given the thumbprint of the server at its own port
         FssUtil.setEnvoySidecarFssState(true);
         // The port in the routed URL is where the thumbprint is fetched from, so the test
         // server's port must be used.
         URI vecs = new URI("http://localhost:1080/external-vecs/http1/localhost/" + port + "/sdk/x");
         assertEquals("http://localhost:1080/external-tp/http1/localhost/" + port + "/"
               + expected.replace(":", "") + "/sdk/x", EnvoyEndpointUtil.getThumbprintUri(vecs).toString());
      } finally {
         // Stops the server even when an assertion fails, waiting up to 10 seconds for it to exit.
         server.destroy();
         server.waitFor(10, TimeUnit.SECONDS);
      }
   }

   private static String run(String... command) throws Exception {
      // Stderr is discarded, and stdout is read to its end before waitFor, so a full pipe cannot
      // block the process; a nonzero exit fails the test.
      Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(0, p.waitFor());
      return out;
   }

   private static void awaitPort(int port) throws Exception {
      // Tries up to 100 times, 100 ms apart (about 10 seconds). A successful connect means the
      // server is listening.
      for (int i = 0; i < 100; i++) {
         try (Socket s = new Socket("localhost", port)) {
            return;
         } catch (Exception e) {
            Thread.sleep(100);
         }
      }
      throw new IllegalStateException("openssl s_server did not start on port " + port);
   }
}
