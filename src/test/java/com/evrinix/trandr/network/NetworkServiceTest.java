/*
 * Checks that a GET-typed request from NetworkService goes out with the GET HTTP method. A request
 * interceptor hooked into the underlying Apache client records each method name as the request is
 * sent.
 */
package com.evrinix.trandr.network;

import com.evrinix.trandr.Backend;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
    @Test
    public void aRequestOfTypeGetIsSentAsGet() {
        Backend.server();
        NetworkService service = new NetworkService();
        // Copy-on-write, because the interceptor runs on the async client's worker thread while
        // the test thread polls and reads the list.
        List<String> methods = new CopyOnWriteArrayList<>();
        ((DefaultHttpClient) service.getAsyncHttpClient().getHttpClient())
                .addRequestInterceptor((request, context) -> methods.add(request.getRequestLine().getMethod()));
        service.submitRequest(null, NetworkService.VERSION, NetworkService.TYPE_GET, null, null);
        Backend.waitFor("the request", () -> !methods.isEmpty());
        // Comparing the whole list also fails if a second request has been recorded by then.
        assertEquals(List.of(NetworkService.TYPE_GET), methods);
    }
}
