package com.cyrivex.technician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import portal.PortalStandIn;

public class ApiTest {
    private PortalStandIn portal;

    @Before
    public void start() throws Exception {
        portal = PortalStandIn.start(Integer.parseInt(Api.BASE.replaceAll(".*:", "")));
        Api.auth = null;
    }

    @After
    public void stop() {
        portal.stop();
    }

    @Test
    public void signInKeepsOnlyATechniciansSession() throws Exception {
        assertEquals("technician", Api.login("ali", "ali-pass-1").getJSONObject("user").getString("role"));
        assertEquals(1, Api.auth.userId);
        try {
            Api.login("office", "office-pass-3");
            fail();
        } catch (IOException e) {
            assertEquals("Technician account required", e.getMessage());
        }
        assertNull(Api.auth);
        try {
            Api.login("ali", "wrong-pass");
            fail();
        } catch (Api.HttpError e) {
            assertEquals(401, e.status);
        }
    }

    @Test
    public void callsNeedASessionAndAnAllowedEndpoint() throws Exception {
        try {
            Api.call("/tech/overview", null);
            fail();
        } catch (IOException e) {
            assertEquals("Login required", e.getMessage());
        }
        Api.login("sara", "sara-pass-2");
        try {
            Api.call("/visits/0201/action", Api.obj("action", "arrive"));
            fail();
        } catch (IOException e) {
            assertEquals("Invalid endpoint", e.getMessage());
        }
    }
}
