/*
 * Checks how the module layer builds its signed request body and reads the server's answers, using
 * a local HTTP server started fresh for each test. Before each test the Fixture is started and its
 * URL is set as the nvlisten.server property. code is also reset to -1, so idleUntil can wait for
 * the listener's onFinish to overwrite it; after each test the server is stopped. Each test sets
 * fixture.answer before calling a module method, then compares the recorded request bodies and the
 * code and message the listener received.
 */
package com.ixretec.android.nvlisten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixretec.android.nvlisten.module.Listen;
import com.ixretec.android.nvlisten.module.Module;
import com.ixretec.android.nvlisten.module.UserInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest extends AppTestBase {

    /** A test's own HTTP server in place of the API stand-in: keeps each request body, answers with a set body. */
    static class Fixture implements HttpHandler {
        /**
         * The server's handler thread adds while the test thread reads, hence a thread-safe list;
         * bodies are kept in the order requests arrived.
         */
        final List<String> bodies = new CopyOnWriteArrayList<String>();
        /**
         * Volatile so an answer set by the test thread is seen by the handler thread.
         */
        volatile String answer = "";
        private final HttpServer http;

        Fixture() throws IOException {
            // Port 0 lets the system pick a free port, so url() reads the bound port back rather
            // than assuming one.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this);
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        }

        void stop() {
            http.stop(0);
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream body = ex.getRequestBody();
            // Reads the body a byte at a time until -1, then decodes it as UTF-8, keeping
            // percent-encoded text exactly as sent.
            for (int b; (b = body.read()) != -1; ) {
                in.write(b);
            }
            bodies.add(in.toString("UTF-8"));
            byte[] out = answer.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, which is how an empty answer
            // reaches the client; 0 would instead mean a chunked body.
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        }
    }

    private static final String NETWORK_FAILED = "网络连接失败，请检查网络设置。";
    private final Context app = RuntimeEnvironment.getApplication();
    private Fixture fixture;
    private int code;
    private String message;
    private final Module.ResultListener listener = new Module.ResultListener() {
        @Override
        public void onFinish(int c, String m) {
            code = c;
            message = m;
        }
    };

    @Before
    public void startFixture() throws IOException {
        fixture = new Fixture();
        System.setProperty("nvlisten.server", fixture.url());
        code = -1;
    }

    @After
    public void stopFixture() {
        fixture.stop();
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            // b & 0xff turns the signed byte into 0–255, so a byte of -1 prints as "ff" rather
            // than a negative number; each byte gives two lowercase hex digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void requestStringHoldsFixedAndEncodedParamsThenTheSignOfAllBefore() throws Exception {
        fixture.answer = "{\"code\":0,\"message\":\"\"}";
        UserInfo user = new UserInfo();
        user.setUid("1001");
        user.setAccessToken("tok/en");
        Listen listen = new Listen(app, 0);
        listen.setUserInfo(user);
        listen.setKeyword("江湖 夜&雨");
        listen.search(app, Listen.SearchType.file, 2, 30, Listen.Order.getInstance(Listen.Order.ALBUM), listener);
        idleUntil(() -> code == 0);
        // The fields run in a fixed order: the three fixed ones, the user's uid and token, then
        // the search arguments, with Order ALBUM expected as time_desc. URLEncoder turns "tok/en"
        // into "tok%2Fen" and the keyword's space and ampersand into "+" and "%26", so the keyword
        // cannot split the body into extra fields.
        String head = "method=search&module=Audio&deviceid=Android&uid=1001&access_token=tok%2Fen&search_word="
                + URLEncoder.encode("江湖 夜&雨", "UTF-8") + "&order=time_desc&page_size=30&page_num=2&search_type=file";
        // The sign is the MD5 of everything before "&sign=", taken over the already encoded text.
        assertEquals(head + "&sign=" + md5(head), fixture.bodies.get(0));
        // the token goes to the server only, not to the device log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("tok%2Fen")));
    }

    @Test
    public void errorsAreReadFromTheAnswerAndAnEmptyRequiredParamSendsNothing() {
        // Each case holds the answer body, the expected code and the expected message: an empty or
        // non-JSON answer both give code 1 and NETWORK_FAILED, while a JSON error passes its own
        // code and message through.
        String[][] cases = {{"", "1", NETWORK_FAILED}, {"<html>502</html>", "1", NETWORK_FAILED},
                {"{\"code\":3,\"message\":\"签名错误\"}", "3", "签名错误"}};
        for (String[] c : cases) {
            fixture.answer = c[0];
            code = -1;
            Listen listen = new Listen(app, 0);
            listen.setId("0");
            listen.category(app, listener);
            idleUntil(() -> code != -1);
            // The answer body is the assertion message, so a failure names its case.
            assertEquals(c[0], Integer.parseInt(c[1]), code);
            assertEquals(c[2], message);
            // A failed answer leaves the category list empty.
            assertTrue(listen.getCategoryList().isEmpty());
        }

        // Cleared so the check below sees only what the empty-id call sends.
        fixture.bodies.clear();
        Listen listen = new Listen(app, 0);
        listen.setId("");
        listen.category(app, listener);
        // There is no idling here, because the listener has already been called by the time
        // category returns, with code 1 and the required-id message, and no request was sent.
        assertEquals(1, code);
        assertEquals("分类id不能为空。", message);
        assertTrue(fixture.bodies.isEmpty());
    }
}
