/*
 * Checks the tracking events built by CountThinsTrackInfo from its user, org, tenant and project
 * fields. For each event it checks the plain fields and the JSON query string, which query parses
 * back for inspection.
 */
package com.gardevik.cloudtplus.models.cloudt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardevik.cloudtplus.service.GardevikIO;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Set;

public class CountThinsTrackInfoTest {

    private static JsonObject query(GardevikIO.TrackInfo info) {
        return JsonParser.parseString(info.query).getAsJsonObject();
    }

    @Test
    public void eventCarriesItsFieldsAndFullQuery() {
        CountThinsTrackInfo tracker = new CountThinsTrackInfo();
        tracker.userName = "Li";
        tracker.orgName = "North site";
        tracker.tenantId = "t1";

        GardevikIO.TrackInfo info = tracker.getCountBtnTrackInfo();
        // The trigger time must read as year/month/day hour:minute:second, and the pattern accepts
        // only years 2000 to 2099.
        assertTrue(info.trigertime.matches("20\\d\\d/[01]\\d/[0-3]\\d [0-2]\\d:[0-5]\\d:[0-5]\\d"));
        assertEquals("11908", info.fncode);
        assertEquals("计数按钮", info.fnname);
        assertEquals("钢筋点根圈定页面", info.fngroup);
        assertEquals("action_count", info.action);
        assertNull(info.brushValue);

        JsonObject q = query(info);
        // The key set is compared exactly, so adding or dropping a query key fails. brushValue is
        // present as JSON null even on events that are not about the brush.
        assertEquals(Set.of("enterpriseid", "enterprisename", "terminal", "orgId", "orgName", "userName_sg",
                "phone_sg", "projectName", "modularName_sg", "brushValue"), q.keySet());
        assertTrue(q.get("brushValue").isJsonNull());
        assertEquals("t1", q.get("enterpriseid").getAsString());
        assertEquals("Li", q.get("userName_sg").getAsString());
        assertEquals("app", q.get("terminal").getAsString());
        // The module name is a fixed prefix followed by fngroup and then fnname, joined by
        // hyphens, which matches the values checked just above.
        assertEquals("钢筋点根-钢筋点根圈定页面-计数按钮", q.get("modularName_sg").getAsString());
        // No project: an empty project name.
        assertEquals("", q.get("projectName").getAsString());
    }

    @Test
    public void projectNameGoesWithProjectAndOnlyBrushEventCarriesBrush() {
        CountThinsTrackInfo tracker = new CountThinsTrackInfo();
        tracker.orgName = "North site";
        // Setting projectId makes the event carry it as projectid, and the query carries the
        // project name.
        tracker.projectId = 42L;
        tracker.projectName = "Tower B";

        GardevikIO.TrackInfo brush = tracker.getPaintWeightTrackInfo(3.5f);
        assertEquals(Long.valueOf(42), brush.projectid);
        assertEquals("action_paintBrush_adjust", brush.action);
        // The brush value appears both as the event field and inside the query, here 3.5.
        assertEquals(3.5f, brush.brushValue, 0f);
        JsonObject q = query(brush);
        assertEquals(3.5f, q.get("brushValue").getAsFloat(), 0f);
        assertEquals("Tower B", q.get("projectName").getAsString());
        assertEquals("钢筋点根-钢筋点根圈定页面-画笔缩放操作", q.get("modularName_sg").getAsString());

        GardevikIO.TrackInfo back = tracker.getBackTrackInfo();
        // The back event has an empty fncode, not a null one.
        assertEquals("", back.fncode);
        assertEquals("action_find_back", back.action);
        assertNull(back.brushValue);
        assertTrue(query(back).get("brushValue").isJsonNull());
    }
}
