/*
 * Robolectric tests of how socket messages reach the app. A new request opens its screen while
 * other message types go out as ON_MESSAGE broadcasts, MessageParser turns each message shape into
 * a Bundle, and the same request handed to LogicFacade twice starts only one screen. The first and
 * last tests rely on StandIn.start() resetting the facade and the model, so no request id is left
 * over from an earlier test.
 */
package com.ralnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.logic.LogicFacade;
import com.ralnotec.android.proxy.DataModelProxy;
import com.ralnotec.common.MessageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class SocketMessagesTest {

    @Test
    public void aNewRequestOpensItsScreenAndOtherTypesAreBroadcast() throws Exception {
        DispatchStandIn server = StandIn.start();
        StandIn.newRequestScreen(server);
        // The name matches the one in StandIn.RIDE_NEAR_THE_TAXI, so the model holds the request
        // that came over the socket.
        assertEquals("Sara", DataModelProxy.instance().getCurrentNewRequest(RuntimeEnvironment.getApplication()).getName());
        StandIn.passenger("/passenger/wait", "{\"id\":\"" + server.rides().get(0).id + "\"}");
        StandIn.await(() -> {
            for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                // Broadcasts are kept in the order they were sent; any ON_MESSAGE broadcast whose
                // type extra is notify_wait ends the wait.
                if (StateListeningService.ON_MESSAGE.equals(broadcast.getAction()) && "notify_wait".equals(broadcast.getStringExtra("type"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void theParserReadsEachMessageShape() {
        // The fields sit under data and arrive as strings; latitude is stored as a float, and 31.5
        // reads back exactly.
        Bundle request = MessageParser.parseJSONFromServerThroughSocket(
                "{\"data\":{\"type\":\"new_request\",\"id\":\"5\",\"latitude\":\"31.5\",\"longitude\":\"35.25\",\"name\":\"Sara\",\"phone\":\"962\"}}");
        assertEquals("new_request", request.getString("type"));
        assertEquals("5", request.getString("id"));
        assertEquals(31.5f, request.getFloat("latitude"), 0);
        assertEquals("Sara", request.getString("name"));
        assertEquals("962", request.getString("phone"));

        Bundle nameless = MessageParser.parseJSONFromServerThroughSocket(
                "{\"data\":{\"type\":\"new_request\",\"id\":\"5\",\"latitude\":\"31.5\",\"longitude\":\"35.25\",\"name\":\"null\",\"phone\":\"962\"}}");
        // A name given as the text null comes back as no name, and the phone is dropped along with
        // it.
        assertNull(nameless.getString("name"));
        assertNull(nameless.getString("phone"));
        // An empty latitude yields a Bundle with no type, so the message carries no type at all.
        assertFalse(MessageParser.parseJSONFromServerThroughSocket(
                "{\"data\":{\"type\":\"new_request\",\"id\":\"5\",\"latitude\":\"\",\"longitude\":\"35.25\"}}").containsKey("type"));
        assertEquals("request_cancel", MessageParser.parseJSONFromServerThroughSocket("{\"data\":{\"type\":\"request_cancel\"}}").getString("type"));
        assertEquals("AUTHENTICATE.SUCCESSFUL", MessageParser.parseJSONFromServerThroughSocket("{\"message\":\"AUTHENTICATE.SUCCESSFUL\"}").getString("message"));
        // An error at the top level is stored under the message key, the same key a success
        // message uses.
        assertEquals("WSSE_AUTHENTICATION.FAILED", MessageParser.parseJSONFromServerThroughSocket("{\"error\":\"WSSE_AUTHENTICATION.FAILED\"}").getString("message"));
        assertTrue(MessageParser.parseJSONFromServerThroughSocket("not json").isEmpty());
    }

    @Test
    public void theSameRequestTwiceOpensOneScreen() throws Exception {
        StandIn.start();
        NewRequest request = new NewRequest();
        request.setRequestId("9");
        LogicFacade facade = LogicFacade.instance(RuntimeEnvironment.getApplication());
        facade.startNewRequest(request, RuntimeEnvironment.getApplication());
        // The same id 9 is passed a second time: the queue must hold exactly one
        // NewRequestActivity start, and the second poll must find nothing.
        facade.startNewRequest(request, RuntimeEnvironment.getApplication());
        assertEquals(NewRequestActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
