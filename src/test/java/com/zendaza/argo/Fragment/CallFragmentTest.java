package com.zendaza.argo.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zendaza.argo.Activity.main.PurchaseActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.AppDriver;
import com.zendaza.argo.AppTest;
import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.CallEndDialog;
import com.zendaza.argo.Dialog.PromotionDialog;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.R;
import com.zendaza.argo.SignalPeer;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;
import com.zendaza.argo.standin.UpnpGateway;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.sbbi.upnp.impls.InternetGatewayDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallFragmentTest extends AppTest {

  /** A second client of the signalling stand-in that searches. */
  static class Peer extends SignalPeer {
    Peer(String id, String gender, String filterGender) throws Exception {
      super(id, gender, "US");
      cmd("search", new JSONObject().put("age", "00").put("genderCode", filterGender).put("regionId", "AA"));
    }
  }

  private static Activity callTab() throws Exception {
    Activity main = AppDriver.signInToMain();
    main.findViewById(R.id.main_tab_call).performClick();
    AppDriver.waitFor(() -> main.findViewById(R.id.call_start).isShown());
    return main;
  }

  private static void pick(Dialog dialog, int row) {
    ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : dialog.findViewById(R.id.item_container);
    list.performItemClick(null, row, row);
  }

  @Test
  public void aNewUserFiltersMatchesCallsSendsGiftsAndMessagesAndFindsThePartnerInTheHistory() throws Exception {
    api.addUser("Z7000001", "Mina");
    Activity main = callTab();
    // Gems as a purchase leaves them, in the server and the app.
    api.user(ArgoConstants.MY_CALL_NUMBER).tokens = 40;
    Utils.putSharedPrefInt(main.getString(R.string.pref_remain_token), 40);

    main.findViewById(R.id.call_filter_gender).performClick();
    Dialog filter = ShadowDialog.getLatestDialog();
    pick(filter, 2);
    filter.findViewById(R.id.dialog_confirm).performClick();
    assertTrue(AppDriver.visibleTexts(main).contains(main.getString(R.string.LN_FILTER_GENDER_FEMALE)));
    main.findViewById(R.id.call_start).performClick();
    AppDriver.waitFor(() -> AppDriver.signal.log.stream().anyMatch(f -> f.contains("\"cmd\":\"search\"")));
    assertTrue(AppDriver.signal.log.stream().anyMatch(f -> f.contains("genderCode\\\":\\\"F")));

    Peer peer = new Peer("Z7000001", "F", "A");
    JSONObject find = peer.await("find", null);
    assertFalse(find.getBoolean("isCaller"));
    assertEquals(ArgoConstants.MY_CALL_NUMBER, find.getString("userCallNumber"));
    peer.register(find.getString("roomId"));
    AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Mina"));

    // The app offers; the peer answers, and the call connects.
    assertTrue(peer.await("send", "offer").getString("sdp").startsWith("v=0"));
    peer.await("send", "candidate");
    peer.describe("answer", "v=0\r\n");
    AppDriver.waitFor(() -> main.findViewById(R.id.call_remote_render).isShown());
    assertEquals("Z7000001", api.hostMatchings.get(0).get("host"));

    main.findViewById(R.id.call_gift).performClick();
    pick(ShadowDialog.getLatestDialog(), 1);
    AppDriver.waitFor(() -> Utils.getSharedPrefInt(main.getString(R.string.pref_remain_token)) == 10);
    assertEquals(10, api.user(ArgoConstants.MY_CALL_NUMBER).tokens);
    main.findViewById(R.id.call_gift).performClick();
    pick(ShadowDialog.getLatestDialog(), 1);
    String notEnough = main.getString(R.string.LN_CASH_NEED_OTHER, main.getString(R.string.LN_GEM));
    AppDriver.waitFor(() -> notEnough.equals(ShadowToast.getTextOfLatestToast()));

    main.findViewById(R.id.call_message).performClick();
    pick(ShadowDialog.getLatestDialog(), 2);
    assertEquals(3, peer.await("send", "chat").getInt("id"));
    assertTrue(AppDriver.visibleTexts(main).contains(main.getString(R.string.LN_CALL_MSG3)));

    main.findViewById(R.id.call_end).performClick();
    assertTrue(ShadowDialog.getLatestDialog() instanceof CallEndDialog);
    peer.await("send", "bye");
    RecyclerView history = main.findViewById(R.id.call_history);
    AppDriver.waitFor(() -> history.getChildCount() == 1);
    history.getChildAt(0).performClick();
    Intent profile = shadowOf(main).getNextStartedActivity();
    assertEquals(UserProfileDialogActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals("Z7000001", profile.getStringExtra("userCallNumber"));
    assertTrue(profile.getBooleanExtra("isHistory", false));
    peer.close();
  }

  @Test
  public void aSearchStoppedAndStartedAgainMeetsTheNextPartnerAndEndsWithNoSocketOpen() throws Exception {
    api.addUser("Z7000003", "Sora");
    Activity main = callTab();
    main.findViewById(R.id.call_start).performClick();
    AppDriver.waitFor(() -> frames("search") == 1);
    main.findViewById(R.id.call_end).performClick();
    main.findViewById(R.id.call_start).performClick();
    AppDriver.waitFor(() -> frames("search") == 2);

    // The abandoned search is gone: the next one searching meets the new search, which offers.
    Peer peer = new Peer("Z7000003", "F", "A");
    peer.register(peer.await("find", null).getString("roomId"));
    peer.await("send", "offer");
    peer.describe("answer", "v=0\r\n");
    AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Sora") && main.findViewById(R.id.call_remote_render).isShown());
    main.findViewById(R.id.call_end).performClick();
    peer.await("send", "bye");
    peer.closeBlocking();
    AppDriver.waitFor(() -> AppDriver.signal.getConnections().isEmpty());
  }

  @Test
  public void withoutGemsTheFilterRowsAreLockedAndOfferThePurchaseScreen() throws Exception {
    Activity main = callTab();
    main.findViewById(R.id.call_filter_region).performClick();
    Dialog filter = ShadowDialog.getLatestDialog();
    pick(filter, 1);
    Dialog promotion = ShadowDialog.getLatestDialog();
    assertTrue(promotion instanceof PromotionDialog);
    assertFalse(filter.isShowing());
    promotion.findViewById(R.id.dialog_promotion_ok_btn).performClick();
    Intent purchase = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
    assertTrue(AppDriver.visibleTexts(main).contains(main.getString(R.string.LN_FILTER_REGION_ALL)));
  }

  /** Events the channel delivers, by method name, in order. */
  private static AppRTCClient.SignalingEvents recorder(List<String> events) {
    return (AppRTCClient.SignalingEvents) Proxy.newProxyInstance(CallFragmentTest.class.getClassLoader(),
        new Class<?>[]{AppRTCClient.SignalingEvents.class}, (proxy, method, args) -> {
          events.add(method.getName());
          return null;
        });
  }

  private static long frames(String cmd) {
    return AppDriver.signal.log.stream().filter(f -> f.contains("\"cmd\":\"" + cmd + "\"")).count();
  }

  private static long frames(String socket, String cmd) {
    return AppDriver.signal.log.stream().filter(f -> f.startsWith(socket + " ") && f.contains("\"cmd\":\"" + cmd + "\"")).count();
  }

  @Test
  public void theChannelSearchesAgainOnItsSocketQueuesUntilRegisteredAndRefusesASearchOnceInARoom() throws Exception {
    AppDriver.signInToMain();
    String me = ArgoConstants.MY_CALL_NUMBER;
    List<String> events = new CopyOnWriteArrayList<>();
    AppDriver.signal.matchTimeout = 300;
    WebSocketRTCClient client = new WebSocketRTCClient(recorder(events));
    client.search("00", "A", "AA");
    AppDriver.waitFor(() -> events.contains("onMatchingTimeout"));
    AppDriver.signal.matchTimeout = 10_000; // the partner's connecting may take longer than 300 ms
    client.search("00", "A", "AA");
    Peer peer = new Peer("70000002", "M", "A");
    AppDriver.waitFor(() -> events.contains("onUserFind"));
    // One init: the second search reused the open socket.
    String socket = AppDriver.signal.log.stream().filter(f -> f.contains("\"cmd\":\"search\"") && f.contains(me)).findFirst().get().split(" ")[0];
    assertEquals(1, frames(socket, "init"));
    JSONObject find = peer.await("find", null);
    peer.register(find.getString("roomId"));

    client.sendChat(4);
    client.register(find.getString("roomId"));
    assertEquals(4, peer.await("send", "chat").getInt("id"));
    // The chat waited for the register: its socket sent it after.
    String sent = AppDriver.signal.log.stream().filter(f -> f.startsWith(socket + " ")).collect(Collectors.joining("\n"));
    assertTrue(sent, sent.indexOf("\"cmd\":\"register\"") < sent.indexOf("\\\"type\\\":\\\"chat\\\""));
    AppDriver.waitFor(() -> events.contains("onConnectedToRoom"));
    client.search("00", "A", "AA");
    client.disconnectFromRoom();
    peer.await("send", "bye");
    assertEquals(2, frames(socket, "search"));
    assertFalse(events.contains("onChannelClose"));
    peer.close();
  }

  @Test
  public void onWifiTheCallMapsSrflxCandidatesOnTheGatewayAndRemovesThemAtTheEnd() throws Exception {
    UpnpGateway gateway = new UpnpGateway("127.0.0.9");
    InternetGatewayDevice.DISCOVERY_ADDRESS = "127.0.0.1";
    InternetGatewayDevice.DISCOVERY_PORT = gateway.start();
    Activity main = AppDriver.signInToMain();
    ConnectivityManager cm = (ConnectivityManager) main.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    NatHelper nat = NatHelper.getInstance();
    AppDriver.waitFor(nat::isFoundIGD);

    nat.addNatPortForward(new org.webrtc.IceCandidate("data", 0, "candidate:2 1 udp 1686052607 127.0.0.9 40000 typ srflx raddr 127.0.0.2 rport 5000"));
    nat.addNatPortForward(new org.webrtc.IceCandidate("data", 0, "candidate:3 1 udp 1686052607 127.0.0.8 40001 typ srflx raddr 127.0.0.2 rport 5001"));
    nat.addNatPortForward(new org.webrtc.IceCandidate("data", 0, "candidate:1 1 udp 2122260223 127.0.0.9 40002 typ host"));
    assertEquals("{40000/UDP=127.0.0.2:5000 Argo}", gateway.mappings.toString());
    nat.closeInternal();
    AppDriver.waitFor(gateway.mappings::isEmpty);

    shadowOf(cm).setActiveNetworkInfo(null);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    AppDriver.waitFor(() -> !nat.isFoundIGD());
    gateway.stop();
  }
}
