/*
 * Tests the room's member list, shown in the room activity's SlidingMenu, from both sides. Alice
 * long-presses bob to open profile, add-friend, private chat, ask and pay. The select-all row
 * toggles every member. An admin mutes, unmutes and bans bob, with the effects read from bob's
 * heartbeats. Alice, as the muted and banned member, sees her input disabled, a question screen
 * refuse to send, and the room close and refuse re-entry. The lookup of rows and menus comes from
 * RoomTestBase, and server-side actions go through Peers on the same host server.
 */
package com.calnolia.zzchatroom.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnolia.zzchatroom.Peer;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.activity.ChatAndTopicFragmentActivity;
import com.calnolia.zzchatroom.activity.FriendDetailActivity;
import com.calnolia.zzchatroom.activity.MyWheelSelectActivity;
import com.calnolia.zzchatroom.activity.QuestionAddActivity;
import com.calnolia.zzchatroom.service.UserActionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import chatserver.MeActs;


@RunWith(RobolectricTestRunner.class)
public class RoomMembersTest extends RoomTestBase {

    /**
     * ShadowApplication records the activities and services the app starts, so the test can
     * inspect them without running them.
     */
    private static ShadowApplication system() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A member's menu: profile, add friend (group pick, addfriend), and private chat / ask / pay handed to UserActionService. */
    @Test
    public void memberMenuOpensProfileAddsFriendAndHandsOver() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            // bob's merits_score is set in the server state before alice enters, so her member
            // list loads it and shows 功:2.
            host.server.getState().area(MeActs.Me.class).add(host.server.getState().user("100004"), "merits_score", "2");
            ChatAndTopicFragmentActivity room = enterRoom("alice", "alice123");
            // The flat-position output is not needed here, so a throwaway array is passed.
            assertEquals("功:2", ((TextView) memberRow(room, "100004", new int[1]).findViewById(R.id.gongye)).getText().toString());
            Dialog menu = memberMenu(room, "100004");
            assertEquals("老张", text(menu, R.id.tv_title));
            assertEquals("添加好友", text(menu, R.id.tv_content1));
            // For a non-admin like alice the mute and ban section stays hidden; the admin test
            // sees 禁言 there.
            assertEquals(View.GONE, menu.findViewById(R.id.ll_content6).getVisibility());
            menu.findViewById(R.id.tv_content2).performClick();
            Intent profile = system().getNextStartedActivity();
            assertEquals(FriendDetailActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals("100004", profile.getStringExtra("friendId"));

            int[] ids = {R.id.tv_content3, R.id.tv_content4, R.id.tv_content5};
            String[] actions = {"privatechat", "askquestion", "pay"};
            // A new menu is opened for each entry. Each entry must start UserActionService with
            // its own action and bob's uid rather than acting in the room itself.
            for (int i = 0; i < ids.length; i++) {
                memberMenu(room, "100004").findViewById(ids[i]).performClick();
                Intent action = system().getNextStartedService();
                assertEquals(UserActionService.class.getName(), action.getComponent().getClassName());
                assertEquals(actions[i], action.getAction());
                assertEquals("100004", action.getStringExtra("userid"));
            }

            memberMenu(room, "100004").findViewById(R.id.tv_content1).performClick();
            // Add-friend first opens a wheel to pick a group; confirming takes the wheel's default
            // choice.
            MyWheelSelectActivity wheel = host.waitFor(MyWheelSelectActivity.class, 5000);
            wheel.findViewById(R.id.btn_confirm_wheel).performClick();
            // The wheel's result is handed to the room by hand with request code 108, since the
            // test has to route the result between the two activities itself.
            room.onActivityResult(108, shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
            // The friend is added on the server: alice (100003) gets bob in her first group.
            assertTrue(host.waitUntil(
                    () -> host.server.getState().user("100003").groups.get(0).members.contains("100004"), 5000));
        }
    }

    /** A tap on the select-all row of the member list selects every member; a second tap clears the selection. */
    @Test
    public void selectAllRowSelectsEveryMember() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            ChatAndTopicFragmentActivity room = enterRoom("alice", "alice123");
            // Waits for the members to load and opens the sliding menu, so the select-all row
            // exists before it is clicked.
            memberRow(room, "100004", new int[1]);
            android.widget.CheckBox all = ReflectionHelpers.getField(room, "all_check");
            View row = ReflectionHelpers.getField(room, "check_layout");
            row.performClick();
            assertTrue(all.isChecked());
            // The list holds two members here, so selecting all makes infos two long; the second
            // tap empties it again.
            assertEquals(2, room.infos.size());
            row.performClick();
            assertFalse(all.isChecked());
            assertEquals(0, room.infos.size());
        }
    }

    @Test
    public void adminMutesUnmutesAndBansMember() throws Exception {
        try (Peer bob = new Peer(host.server, "100004")) {
            heartbeat(bob);
            ChatAndTopicFragmentActivity room = enterRoom("admin", "admin123");
            Dialog menu = memberMenu(room, "100004");
            // As admin, the menu shows the mute and ban entries that alice's menu hides.
            assertEquals("禁言", text(menu, R.id.tv_content6));
            assertEquals("禁入", text(menu, R.id.tv_content7));
            menu.findViewById(R.id.tv_content6).performClick();
            Dialog time = ShadowDialog.getLatestDialog();
            assertEquals("禁止[老张]发送消息的时间", text(time, R.id.questAndrEX));
            // An empty entry and "05" are both refused with the 1-999 message. The toast is reset
            // first, so each check reads its own toast rather than an earlier one.
            for (String wrong : new String[]{"", "05"}) {
                ShadowToast.reset();
                ((EditText) time.findViewById(R.id.et_no_time)).setText(wrong);
                time.findViewById(R.id.btn).performClick();
                assertEquals("请输入1-999之间的整数", ShadowToast.getTextOfLatestToast());
            }
            ((EditText) time.findViewById(R.id.et_no_time)).setText("10");
            time.findViewById(R.id.btn).performClick();
            // toasted waits up to 5 s, since the mute request goes to the server and its answer
            // comes back asynchronously.
            assertTrue(host.toasted("禁言成功", 5000));
            assertFalse(time.isShowing());
            // Joins bob's heartbeats until the mute notice arrives. The same replies also carry
            // the room's guid in bob's disablesendmsg list.
            String hb = heartbeatsUntil(bob, "用户：老张 被禁止发言");
            assertTrue(hb, hb.contains("\"disablesendmsg\":[{\"guid\":\"" + ROOM + "\"}]"));
            assertTrue(hb, hb.contains("用户：老张 被禁止发言"));

            // The mute reaches the member list asynchronously, so the menu is reopened until its
            // unmute row is visible; the last of those menus is then used.
            assertTrue(host.waitUntil(() -> memberMenu(room, "100004").findViewById(R.id.ll_content6_1).getVisibility() == View.VISIBLE, 5000));
            Dialog unmute = ShadowDialog.getLatestDialog();
            assertEquals("解除禁言", text(unmute, R.id.tv_content6_1));
            unmute.findViewById(R.id.tv_content6_1).performClick();
            assertTrue(host.toasted("解除禁言成功", 5000));
            // After unmuting, bob's disablesendmsg list is empty again.
            assertTrue(heartbeat(bob).contains("\"disablesendmsg\":[]"));

            memberMenu(room, "100004").findViewById(R.id.tv_content7).performClick();
            Dialog ban = ShadowDialog.getLatestDialog();
            assertEquals("禁止[老张]进入的时间", text(ban, R.id.questAndrEX));
            ((EditText) ban.findViewById(R.id.et_no_time)).setText("1");
            ban.findViewById(R.id.btn).performClick();
            assertTrue(host.toasted("禁入成功", 5000));
            // A ban shows up as the room's guid in bob's limitedaccess list.
            assertTrue(heartbeat(bob).contains("\"limitedaccess\":[{\"guid\":\"" + ROOM + "\"}]"));
        }
    }

    /**
     * Muted by an admin, the member's input is disabled (and a question screen opened before
     * refuses to send) until the mute is lifted; banned, the room closes and the list refuses it.
     */
    @Test
    public void mutedMemberInputIsDisabledAndBannedMemberLeaves() throws Exception {
        // The admin is a Peer (100001), so the server-side mute and ban act on alice (100003)
        // while she is inside the app.
        try (Peer admin = new Peer(host.server, "100001")) {
            ChatAndTopicFragmentActivity room = enterRoom("alice", "alice123");
            view(R.id.bt_add).performClick();
            // The question screen is opened before the mute, to check that a screen already open
            // also respects it.
            view(R.id.tv_chatmain_affix_question).performClick();
            QuestionAddActivity ask = host.waitFor(QuestionAddActivity.class, 5000);
            // type 1 with time 10 mutes alice in the room; the reply must report status true.
            String r = admin.act("settimeinterval", "type", "1", "time", "10", "checkuid", "100003",
                    "chatroomguid", ROOM, "chatroomtype", "2");
            assertTrue(r, r.contains("\"status\":\"true\""));
            assertTrue(host.waitUntil(() -> !view(R.id.bt_send).isEnabled(), 5000));
            assertEquals("您已被禁言", ShadowToast.getTextOfLatestToast());
            assertEquals("您在本频道已被禁言", ((EditText) view(R.id.et_msg)).getText().toString());
            assertFalse(view(R.id.et_msg).isEnabled());
            ((EditText) ask.findViewById(R.id.add_topin_content)).setText("还能问吗");
            ask.findViewById(R.id.rightButton).performClick();
            assertEquals("禁言状态下不能进行发问", ShadowToast.getTextOfLatestToast());
            ask.finish();
            // Request code 1 is the camera result path; a result arriving while muted is refused,
            // not sent.
            fragment().onActivityResult(1, Activity.RESULT_OK, null);
            assertEquals("您已被禁言,发送失败", ShadowToast.getTextOfLatestToast());

            // A time of -1 lifts the mute, and the room re-enables input.
            admin.act("settimeinterval", "type", "1", "time", "-1", "checkuid", "100003", "chatroomguid", ROOM, "chatroomtype", "2");
            assertTrue(host.waitUntil(() -> view(R.id.bt_send).isEnabled(), 5000));
            assertEquals("您可以发言了", ShadowToast.getTextOfLatestToast());

            // type 2 bans alice for 5: the room closes, and the list's item 1, the same room, then
            // refuses entry.
            admin.act("settimeinterval", "type", "2", "time", "5", "checkuid", "100003", "chatroomguid", ROOM, "chatroomtype", "2");
            assertTrue(host.waitUntil(room::isFinishing, 5000));
            assertEquals("您已被请离 <建筑设计交流> 频道", ShadowToast.getTextOfLatestToast());
            roomList.performItemClick(null, 1, 0);
            assertEquals("您当前被禁止进入 <建筑设计交流> 频道", ShadowToast.getTextOfLatestToast());
        }
    }
}
