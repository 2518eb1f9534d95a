/*
 * Checks the wallet screens against the test server: balance and ledger, withdrawal to a bank card
 * and through AccountGetCashZhifubaoActivity, top-ups with and without payment, and the client and
 * server checks on withdrawals. Amounts are seeded through the Me stub helpers and the store keeps
 * them in hundredths of what the withdrawal forms show: a stored 30000 shows as "300", and
 * withdrawing "150.50" removes 15050. Each test makes a fresh user, walks from the Me tab into the
 * wallet and reads toasts, view texts and server balances. closeApp closes the tab after every
 * test.
 */
package com.priteno.qingqing.profile;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.follow;
import static com.priteno.qingqing.TestSupport.lastToast;
import static com.priteno.qingqing.TestSupport.newUser;
import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.visibleTexts;
import static com.priteno.qingqing.TestSupport.waitFor;
import static com.priteno.qingqing.profile.MeScreens.openMeTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.qingqing.R;
import com.priteno.qingqing.ServerTestRunner;
import com.priteno.qingqing.profile.activity.AccountGetCashActivity;
import com.priteno.qingqing.profile.activity.AccountGetCashListActivity;
import com.priteno.qingqing.profile.activity.AccountGetCashZhifubaoActivity;
import com.priteno.qingqing.profile.activity.AccountLogActivity;
import com.priteno.qingqing.profile.activity.PayPagActivity;
import com.priteno.qingqing.profile.activity.WalletActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.server.Me;

@RunWith(ServerTestRunner.class)
public class WalletTest {

	@After
	public void closeApp() {
		MyTab.close();
	}

	private static WalletActivity openWallet(String phone) {
		click(openMeTab(phone).findViewById(R.id.my_info_wallet_btn));
		return follow(WalletActivity.class);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Sets text whichever widget is used: EditTextWithClearBtn through its own setText, anything
	 * else cast to EditText, so any other view type throws ClassCastException.
	 */
	private static void type(Activity screen, int id, String value) {
		View field = screen.findViewById(id);
		if (field instanceof EditTextWithClearBtn) {
			((EditTextWithClearBtn) field).setText(value);
		} else {
			((EditText) field).setText(value);
		}
	}

	/**
	 * Fills the most recently shown dialog's password field and presses its OK button; it only
	 * works after an action has opened that password dialog.
	 */
	private static void confirmPassword(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditTextWithClearBtn) dialog.findViewById(R.id.get_cash_password_et)).setText(password);
		click(dialog.findViewById(R.id.get_cash_password_ok_btn));
	}

	/**
	 * Walks wallet, then the withdrawal choice, then the bank card form, and waits until the
	 * balance field has text, since the balance arrives asynchronously.
	 */
	private static AccountGetCashActivity openBankForm(String phone) {
		click(openWallet(phone).findViewById(R.id.wallet_account_get_linea));
		click(follow(AccountGetCashListActivity.class).findViewById(R.id.get_cash_bankcard_linea));
		AccountGetCashActivity form = follow(AccountGetCashActivity.class);
		waitFor("balance", () -> text(form, R.id.account_balance_tv).length() > 0);
		return form;
	}

	@Test
	public void walletShowsTheBalanceAndTheLedgerRowsNewestFirst() {
		String phone = newUser("小青", "123456");
		String other = newUser("阿听", "123456");
		// Seeds a 20000 deposit and two paid orders; the wallet's 19900 is 20000 minus 300 spent
		// plus 200 received, the same amounts the ledger rows below assert.
		Me.paidDeposit(server(), uidOf(phone), 20000);
		Me.paidOrder(server(), uidOf(phone), uidOf(other), 10, 30);
		Me.paidOrder(server(), uidOf(other), uidOf(phone), 20, 10);
		WalletActivity wallet = openWallet(phone);
		assertEquals("19900", text(wallet, R.id.my_info_wallet_balance));
		click(wallet.findViewById(R.id.wallet_account_change_linea));
		AccountLogActivity history = follow(AccountLogActivity.class);
		ListView list = (ListView) history.findViewById(R.id.account_log_list);
		// Exactly three ledger rows are expected, newest first: the 200 income, the 300 spending,
		// then the 20000 top-up.
		waitFor("history", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertTrue(visibleTexts(list.getAdapter().getView(0, null, list)).contains("收入金额:200倾币"));
		assertTrue(visibleTexts(list.getAdapter().getView(1, null, list)).contains("消费金额:300倾币"));
		assertTrue(visibleTexts(list.getAdapter().getView(2, null, list)).contains("充值金额:20000倾币"));
	}

	@Test
	public void withdrawToAChosenBankCardEndsOnItsMessage() {
		String phone = newUser("小青", "123456");
		Me.paidDeposit(server(), uidOf(phone), 30000);
		AccountGetCashActivity form = openBankForm(phone);
		assertEquals("300", text(form, R.id.account_balance_tv));
		click(form.findViewById(R.id.get_cash_bank_linea));
		Dialog banks = ShadowDialog.getLatestDialog();
		ListView bankList = (ListView) banks.findViewById(R.id.bank_list);
		// The bank picker starts with five banks and its more button grows it to ten; clicking row
		// 6 must put that bank's name into the form.
		waitFor("five banks", () -> bankList.getAdapter().getCount() == 5);
		click(banks.findViewById(R.id.bank_list_more));
		waitFor("ten banks", () -> bankList.getAdapter().getCount() == 10);
		click(bankList.getAdapter().getView(6, null, bankList));
		assertEquals("交通银行", text(form, R.id.get_cash_bankname));
		type(form, R.id.account_get_cash_et, "150.50");
		type(form, R.id.account_name_et, "张三");
		type(form, R.id.account_card_et, "6222020200112233445");
		click(form.findViewById(R.id.account_get_cash_btn));
		// Before asking for the password, the dialog echoes the typed amount with its unit.
		assertEquals("150.50元", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.get_cash_password_value_tv)).getText().toString());
		confirmPassword("123456");
		waitFor("withdrawal", () -> "提现申请成功".equals(lastToast()));
		// Success finishes the form and the store drops by the amount in hundredths: 30000 - 15050
		// = 14950.
		assertTrue(form.isFinishing());
		assertEquals(30000 - 15050, server().store().balance(uidOf(phone)));
	}

	@Test
	public void withdrawToAlipayEndsOnItsMessage() {
		String phone = newUser("小青", "123456");
		Me.paidDeposit(server(), uidOf(phone), 10000);
		click(openWallet(phone).findViewById(R.id.wallet_account_get_linea));
		click(follow(AccountGetCashListActivity.class).findViewById(R.id.get_cash_zhifubao_linear));
		AccountGetCashZhifubaoActivity form = follow(AccountGetCashZhifubaoActivity.class);
		// A stored 10000 shows as "100" on this form.
		waitFor("balance", () -> "100".equals(text(form, R.id.account_balance_zhifubao_tv)));
		type(form, R.id.account_name_zhifubao_et, "xiaoqing@example.com");
		type(form, R.id.name_zhifubao_et, "小青");
		type(form, R.id.account_money_zhifubao_et, "100");
		// The first submit hits a forced 500: the network toast shows and the form must stay open;
		// the same filled form is then submitted again, withdrawing the whole 100 and leaving 0.
		server().failNext("/withdrawals/insert", 500);
		click(form.findViewById(R.id.account_get_cash_zhifubao_btn));
		confirmPassword("123456");
		waitFor("network error", () -> "网络连接错误，请稍后重试".equals(lastToast()));
		assertFalse(form.isFinishing());
		click(form.findViewById(R.id.account_get_cash_zhifubao_btn));
		confirmPassword("123456");
		waitFor("withdrawal", () -> "提现申请成功".equals(lastToast()));
		assertTrue(form.isFinishing());
		assertEquals(0, server().store().balance(uidOf(phone)));
	}

	@Test
	public void topUpThatThePaymentLeavesUnpaidKeepsTheBalance() {
		String phone = newUser("小青", "123456");
		click(openWallet(phone).findViewById(R.id.to_charge_linear));
		PayPagActivity pay = follow(PayPagActivity.class);
		click(pay.findViewById(R.id.pay_amount_50));
		click(pay.findViewById(R.id.pay_submit_btn));
		// Without ShadowPaidPayTask the payment is expected to end unpaid: the screen shows that
		// result, stays open and nothing is credited.
		waitFor("payment result", () -> "支付未完成".equals(text(pay, R.id.pay_result_tv)));
		assertFalse(pay.isFinishing());
		assertEquals(0, server().store().balance(uidOf(phone)));
	}

	@Test
	@Config(shadows = ShadowPaidPayTask.class)
	public void paidTopUpIsCreditedAndReportedPaid() {
		String phone = newUser("小青", "123456");
		click(openWallet(phone).findViewById(R.id.to_charge_linear));
		PayPagActivity pay = follow(PayPagActivity.class);
		type(pay, R.id.pay_amount_et, "12.5");
		click(pay.findViewById(R.id.pay_submit_btn));
		waitFor("top-up", () -> "充值成功".equals(lastToast()));
		assertTrue(pay.isFinishing());
		assertEquals(1250, server().store().balance(uidOf(phone)));
	}

	@Test
	public void bankFormChecksAmountNameCardAndMinimumBeforeAskingThePassword() {
		String phone = newUser("小青", "123456");
		AccountGetCashActivity form = openBankForm(phone);
		// Each row is amount, name, card and the expected toast, and each breaks one rule: three
		// decimals in the amount, a name of digits, an empty card, and 99.99 under the 100
		// minimum.
		String[][] cases = { { "12.345", "张三", "6222", "输入金额格式不正确" }, { "150", "123", "6222", "输入姓名格式不正确" },
				{ "150", "张三", "", "输入的卡号格式不正确" }, { "99.99", "张三", "6222", "提现金额必须大于或等于100元" } };
		for (String[] c : cases) {
			type(form, R.id.account_get_cash_et, c[0]);
			type(form, R.id.account_name_et, c[1]);
			type(form, R.id.account_card_et, c[2]);
			click(form.findViewById(R.id.account_get_cash_btn));
			assertEquals(c[3], lastToast());
		}
		// No dialog was ever shown, so none of the four cases got as far as the password prompt.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void serverRefusesAWrongPasswordAndMoreThanTheBalance() {
		String phone = newUser("小青", "123456");
		Me.paidDeposit(server(), uidOf(phone), 20000);
		AccountGetCashActivity form = openBankForm(phone);
		type(form, R.id.account_get_cash_et, "150");
		type(form, R.id.account_name_et, "张三");
		type(form, R.id.account_card_et, "6222020200112233445");
		click(form.findViewById(R.id.account_get_cash_btn));
		// The 500 is armed after the form is submitted but before the password is confirmed, so it
		// hits the withdrawal request that confirmation sends.
		server().failNext("/withdrawals/insert", 500);
		confirmPassword("123456");
		waitFor("network error", () -> "网络连接错误，请稍后重试".equals(lastToast()));
		click(form.findViewById(R.id.account_get_cash_btn));
		// Next come a wrong password, then 200.01 against a balance shown as 200 (20000 stored);
		// the server refuses both, the form stays open and the stored balance is unchanged.
		confirmPassword("654321");
		waitFor("password refused", () -> "错误：密码错误".equals(lastToast()));
		type(form, R.id.account_get_cash_et, "200.01");
		click(form.findViewById(R.id.account_get_cash_btn));
		confirmPassword("123456");
		waitFor("balance refused", () -> "错误：余额不足".equals(lastToast()));
		assertFalse(form.isFinishing());
		assertEquals(20000, server().store().balance(uidOf(phone)));
	}
}
