/*
 * Tests account rules below the UI: UserManager's phone and password checks, BaseResponse's error
 * text for each kind of reply or exception, and how UserManager reports a Retrofit call through
 * its callback. The last test runs a local HttpServer that answers every request, so each case
 * chooses its own JSON reply.
 */
package com.iot.tn;

import android.content.Context;

import com.iot.tn.app.user.User;
import com.iot.tn.app.user.UserManager;
import com.iot.tn.rest.ApiInterface;
import com.iot.tn.rest.BaseResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * Robolectric's application is used so string resources resolve as they do in the app.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userManagerChecksPhoneAndPasswords() {
        UserManager manager = new UserManager(context);
        // A nine-digit number is rejected while a ten-digit one starting with 0 passes; an empty
        // string means no error.
        assertEquals(context.getString(R.string.phone_not_true), manager.checkPhone("123456789"));
        assertEquals("", manager.checkPhone("0123456789"));
        // The checks run in order: an empty password first, then an empty repeat, then a mismatch.
        assertEquals(context.getString(R.string.pls_enter_pass), manager.checkPass("", ""));
        assertEquals(context.getString(R.string.pls_enter_repass), manager.checkPass("a", ""));
        assertEquals(context.getString(R.string.pass_not_match), manager.checkPass("a", "b"));
        assertEquals("", manager.checkInfoUser("0123456789", "a", "a"));
        // When both the phone and the passwords are wrong, the phone error is the one returned.
        assertEquals(context.getString(R.string.phone_not_true), manager.checkInfoUser("1", "a", "b"));
    }

    @Test
    public void baseResponseGetError() {
        // An HTTP error gives text that starts with its status code, here 500.
        assertTrue(BaseResponse.getError(Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), "x")))
                .startsWith("Server Error status code 500"));
        // A success with no body is an error of its own, a status false body gives its message,
        // and a status true body gives null, meaning no error.
        assertEquals("Body data is empty", BaseResponse.getError(Response.success(null)));
        assertEquals("refused", BaseResponse.getError(Response.success(new BaseResponse().setStatus(false).setMessage("refused"))));
        assertNull(BaseResponse.getError(Response.success(new BaseResponse().setStatus(true))));
        // A ConnectException maps to the connect_fail string; other exceptions give their message,
        // or "Unknown error" when they have none.
        assertEquals(context.getString(R.string.connect_fail), BaseResponse.getError(new ConnectException()));
        assertEquals("boom", BaseResponse.getError(new IOException("boom")));
        assertEquals("Unknown error", BaseResponse.getError(new IOException()));
    }

    /** Each reply body is the token_id the call sends, so one server gives every case. */
    private Object[] call(HttpServer server, String body, int idMsgSuccess) throws Exception {
        // Built against the local server's port instead of through ApiClient, so no configured
        // base URL is needed.
        ApiInterface api = new Retrofit.Builder().baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiInterface.class);
        // The four slots are data, message, success flag, and a marker written last so the wait
        // sees a finished call.
        Object[] result = new Object[4];
        new UserManager(context).setIdMsgSuccess(idMsgSuccess)
                .setOnFinishChangeDataType((data, msg, ok) -> {
                    result[0] = data;
                    result[1] = msg;
                    result[2] = ok;
                    result[3] = true;
                }).callRetrofitByType(api.profile(body));
        // The callback arrives asynchronously, so the test polls until the marker is set.
        TestHost.waitUntil(() -> result[3] != null);
        return result;
    }

    @Test
    public void serverDataManagerSuccessFailureAndEmptyData() throws Exception {
        // Port 0 lets the system choose a free port, which the call helper then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The query is token_id= followed by the body; removing that prefix leaves the JSON to
            // send back.
            byte[] body = ex.getRequestURI().getQuery().substring("token_id=".length()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // A true status with data yields a User, the server's message and success.
            Object[] ok = call(server, "{\"status\":true,\"message\":\"hi\",\"data\":{\"phone\":\"0123456789\"}}", 0);
            assertEquals("0123456789", ((User) ok[0]).getPhone());
            assertEquals("hi", ok[1]);
            assertTrue((Boolean) ok[2]);
            // With a nonzero idMsgSuccess, the callback's message is that string; this body has no
            // message of its own.
            assertEquals(context.getString(R.string.delete_success),
                    call(server, "{\"status\":true,\"data\":{}}", R.string.delete_success)[1]);

            // A false status gives no data, the server's message and failure.
            Object[] refused = call(server, "{\"status\":false,\"message\":\"no\"}", 0);
            assertNull(refused[0]);
            assertEquals("no", refused[1]);
            assertFalse((Boolean) refused[2]);

            // A true status without data still counts as failure, and the message becomes
            // data_empty instead of the server's "hi".
            Object[] empty = call(server, "{\"status\":true,\"message\":\"hi\"}", 0);
            assertEquals(context.getString(R.string.data_empty), empty[1]);
            assertFalse((Boolean) empty[2]);
        } finally {
            // A delay of 0 stops the server at once and frees the port, even when an assertion has
            // failed.
            server.stop(0);
        }
    }
}
