/*
 * Runs the Hi-Fi account check and a renewal attempt against a shop server and an account server,
 * started once for the class. Their addresses are passed through system properties and through the
 * account client's base URL. Before each test, setUp points the singleton AppContext and the
 * clients at the shop's device. Asynchronous replies are awaited by idling the main looper through
 * the Reply helpers. Further tests check remaining-day counting, password code decoding, and how a
 * renew policy holds back the outdate dialog.
 */
package com.minelix.ams501.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.minelix.ams501.R;
import com.minelix.ams501.Reply;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.dms500.AppContext;
import com.minelix.library.ourams.ApiClient;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.hifi.api.HifiApi;
import codec.CodeDecoder;
import payment.PayOrder;
import stubs.hifi.HifiShopServer;
import stubs.hifi.OuramsServer;

/**
 * The Hi-Fi account: the account check (HifiCheckAccountAgent) and a renewal attempt
 * (HifiRenewAgent) against the shop and account-server stand-ins, set up as MainActivity sets them
 * (the account server's sign key and device name, the device name of the Hi-Fi info and of the
 * Alipay manager). No payment is made: the Alipay stand-in answers every order unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class HifiAccountTest {

    /**
     * Shared by all tests; created in startServers and stopped after the class.
     */
    private static HifiShopServer shop;
    private static OuramsServer ourams;
    private AppContext app;

    @BeforeClass
    public static void startServers() throws Exception {
        shop = HifiShopServer.start(new HashMap<String, String>());
        ourams = OuramsServer.start(new HashMap<String, String>());
        // The client code picks up the servers' addresses from these properties.
        System.setProperty("ams501.hifi.url", shop.getBaseUrl());
        System.setProperty("ams501.ourams.url", ourams.getBaseUrl());
    }

    @AfterClass
    public static void stopServers() {
        shop.stop();
        ourams.stop();
    }

    @Before
    public void setUp() {
        // Read when ApiClient loads; an earlier test class of this JVM may have loaded it.
        ApiClient.baseUrl = ourams.getBaseUrl();
        // The application singleton, whose managers and account fields the tests set and read.
        app = AppContext.getInstance();
        ApiClient.getInstance().setSignKey("YOUR_SIGN_KEY");
        // The account client, the Hi-Fi info manager and the payment manager all get the shop's
        // device number, so each of them identifies the same device.
        ApiClient.getInstance().setDeviceName(shop.getDeviceNumber());
        app.mHifiInfoManager.setDeviceName(shop.getDeviceNumber());
        app.mAlipayManager.setDeviceName(shop.getDeviceNumber());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void accountCheckReadsTheSetOfTheDevicesAccount() {
        HifiCheckAccountAgent agent = new HifiCheckAccountAgent();
        String[] credentials = new String[2];
        // The password comes back through a callback; the wait below ends once the callback has
        // set it.
        agent.fetchHifiPassword((device, password) -> {
            credentials[0] = device;
            credentials[1] = password;
        });
        Reply.idleUntil(() -> credentials[1] != null);
        assertEquals(shop.getDeviceNumber(), credentials[0]);
        // The password delivered is the shop's API key.
        assertEquals(shop.getApiKey(), credentials[1]);

        boolean[] ready = {false};
        // Stores the account number in app.mHifiAccountNo, then runs the callback.
        agent.ensureAccountNo(credentials[0], credentials[1], () -> ready[0] = true);
        Reply.idleUntil(() -> ready[0]);
        assertEquals(shop.getAccountNo(), app.mHifiAccountNo);

        Reply<AccountInfo> info = new Reply<>();
        agent.fetchAccountDetail(info, null);
        AccountInfo account = info.ok();
        assertEquals("Y", account.getInService());
        assertEquals(12, account.getLeftCount());
        // The shop reports an end date 65 days ahead; calcRemainingDays counts both today and the
        // end day, so 65 days ahead gives 66.
        assertEquals(LocalDate.now().plusDays(65).toString(), account.getEndDate());
        assertEquals(6, app.mHifiAccountState.getState());
        assertEquals(66, agent.calcRemainingDays(account.getEndDate()));
    }

    @Test
    public void renewalAttemptEndsUnpaidAndLeavesTheSetAsItWas() {
        // Configured directly, so that setInfo can query the shop before and after the attempt.
        HifiApi.getInstance().configure(shop.getDeviceNumber(), shop.getApiKey());
        app.mHifiAccountNo = shop.getAccountNo();
        // The end date before the attempt, compared again at the end.
        String endBefore = setInfo().getEndDate();

        // 0 means no outcome yet, -1 marks success, and any other value is the reported error
        // code.
        int[] failure = {0};
        HifiRenewAgent agent = new HifiRenewAgent();
        // The agent needs a fragment manager for its dialogs; a set-up activity provides one.
        agent.setFragmentManager(Robolectric.buildActivity(FragmentActivity.class).setup().get()
                .getSupportFragmentManager());
        agent.setListener(new HifiRenewAgent.RenewListener() {
            @Override
            public void onSuccess() {
                failure[0] = -1;
            }

            @Override
            public void onFailure(int errCode, String msg) {
                failure[0] = errCode;
            }
        });
        // The three-month choice of the renewal dialog, paid straight through Alipay.
        PayOrder order = new PayOrder() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int errCode, String msg) {
            }
        };
        order.setSubject(app.getString(R.string.package_renewal_for_3_months));
        order.setBody(app.getString(R.string.package_renewal_for_3_months));
        order.setAmount(36.00);
        order.setStatus(1);
        // The static flag is saved here and restored in finally, so later tests see its earlier
        // value.
        boolean direct = GlobalConfig.directAlipay;
        GlobalConfig.directAlipay = true;
        try {
            // Asks for a three-month renewal with the order built above.
            agent.checkRenewPermission(3, order);
            Reply.idleUntil(() -> failure[0] != 0);
        } finally {
            GlobalConfig.directAlipay = direct;
        }

        // The unpaid wallet answer must come back as a failure with this code.
        assertEquals("cancelled in the wallet", 6001, failure[0]);
        // The waiting dialog is cleared after the failure.
        assertNull(agent.waitingDialog);
        // The order number was built with the shop's device number as its prefix.
        assertTrue(order.getOutTradeNo().startsWith(shop.getDeviceNumber()));
        // The end date is unchanged, so nothing was renewed.
        assertEquals(endBefore, setInfo().getEndDate());
        // Only a paid WeChat order reaches the unfinished-order checks; this one left nothing.
        assertTrue(app.mAppConfig.getHifiUnfinishedRenewList().getList().isEmpty());
        assertTrue(app.mAppConfig.getWeixinPayStatusList().getList().isEmpty());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void remainingDaysCountTheEndDayItself() {
        HifiCheckAccountAgent agent = new HifiCheckAccountAgent();
        LocalDate today = LocalDate.now();
        // Today counts as one day, so the end day itself is included; three days ahead gives 4,
        // yesterday gives 0, and text that is not a date gives Long.MAX_VALUE.
        assertEquals(1, agent.calcRemainingDays(today.toString()));
        assertEquals(4, agent.calcRemainingDays(today.plusDays(3).toString()));
        assertEquals(0, agent.calcRemainingDays(today.minusDays(1).toString()));
        assertEquals(Long.MAX_VALUE, agent.calcRemainingDays("not a date"));
    }

    @Test
    public void passwordCodeIsBase64OfThePassword() {
        // Each assertion pairs an encoded string with the decoding it must give, including a
        // non-ASCII password; input that is not base64 gives null.
        assertEquals("hifi-standin-apikey", CodeDecoder.decode("aGlaeR5cmNEaIAwbKVUfcYuyhF=="));
        assertEquals("密码1", CodeDecoder.decode("5a+G56CBMQ=="));
        assertNull(CodeDecoder.decode("not*base64"));
    }

    @Test
    public void renewPolicyHoldsTheDialogBackWhileItAsksToRetry() {
        // The test flips retry and show on this policy between steps to steer the agent.
        Policy policy = new Policy();
        policy.retry = true;
        HifiCheckAccountAgent agent = new HifiCheckAccountAgent();
        agent.setVisibilityChecker(policy);

        // While shouldRetry answers true the dialog is held back; after one second of looper time
        // the policy has been asked twice.
        agent.showAccountOutdateDialog();
        assertNull(agent.outdateDialog);
        idleFor(1);
        assertEquals(2, policy.retryAsks);
        assertNull(agent.outdateDialog);

        policy.retry = false;
        policy.show = true;
        idleFor(1);
        // Once retry is false and show is true, the dialog appears within a second.
        assertNotNull(agent.outdateDialog);
        idleFor(5);
        // After five more seconds the policy has been asked three times in all.
        assertEquals(3, policy.retryAsks);

        // Without a policy the dialog comes at once.
        HifiCheckAccountAgent unguarded = new HifiCheckAccountAgent();
        unguarded.showAccountOutdateDialog();
        assertNotNull(unguarded.outdateDialog);
    }

    // ------------------------------------------------------------------ helpers

    private static final class Policy implements RenewPolicy {
        /**
         * retry is the answer given by shouldRetry, show is the answer given by
         * shouldShowFailedDialog, and retryAsks counts the calls to shouldRetry.
         */
        boolean retry;
        boolean show;
        int retryAsks;

        @Override
        public boolean shouldShowFailedDialog() {
            return show;
        }

        @Override
        public boolean shouldRetry() {
            retryAsks++;
            return retry;
        }
    }

    /**
     * Advances the main looper clock by the given seconds, running every task that falls due.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads the set info for the shop's account straight from HifiApi.
     */
    private static AccountInfo setInfo() {
        HashMap<String, Object> p = new HashMap<>();
        p.put("accountNo", shop.getAccountNo());
        Reply<AccountInfo> r = new Reply<>();
        HifiApi.checkSetInfo(p, r);
        return r.ok();
    }
}
