/*
 * Covers three information screens reached from ActivityMain: the motor insurance flow through the
 * insurer's WebView, the news list with its article view, and the support screen with its hotline
 * dialog. Each fragment is put into R.id.container with commitNow so its views exist at once, and
 * screens started by a click are rebuilt from the intent Robolectric recorded. The insurance test
 * drives the WebViewClient by hand, calling onPageStarted and onPageFinished as the WebView would,
 * and checks the download request, the order dialog and the payment data handed on. The news test
 * waits for the server-filled adapter and then for the article's HTML.
 */
package com.galvevik.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevik.common.obj.DataFromPartner;
import com.galvevik.customview.DialogSupportHotline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import vn.mpos.pvcombank.R;
import vn.mpos.pvcombank.TestEnv;

/** Jobs 24 (motor insurance), 25 (news and its detail) and 28 (support and the hotline dialer). */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

	@Rule
	public TestEnv env = new TestEnv();

	@Test
	public void carInsuranceBoughtOnTheInsurersSiteIsPaidByItsOrderAndItsPdfDownloaded() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentBuyProtect()).commitNow();
		// The car tile starts ActivityRegisterMerchant, which hosts the insurer's page; it is
		// rebuilt from that recorded intent.
		main.findViewById(R.id.v_car).performClick();
		Intent register = shadowOf(main).getNextStartedActivity();
		ActivityRegisterMerchant insurer = Robolectric.buildActivity(ActivityRegisterMerchant.class, register).setup().get();
		WebView page = insurer.findViewById(R.id.webView1);
		assertEquals("https://protect.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-oto.htm", shadowOf(page).getLastLoadedUrl());

		// the insurer's pages as the WebView goes through them: the policy's PDF, then the success page
		Application app = RuntimeEnvironment.getApplication();
		// Android grants only a permission the manifest asks for on this SDK
		PackageInfo declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		assertTrue(Arrays.asList(declared.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		// Storage permission is granted before the PDF page starts, since the download is queued
		// at that point.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Starting a page whose URL ends in a PDF file queues exactly one DownloadManager request.
		client.onPageStarted(page, "https://protect.example/files/policy-terms.pdf", null);
		DownloadManager downloads = app.getSystemService(DownloadManager.class);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// The download keeps the file name from the URL's last segment.
		assertEquals("policy-terms.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getLastPathSegment());

		// Registers the order on env.server with its product code, the key C58, the amount 520000
		// and a description, and keeps the id to compare with the dialog.
		String orderId = env.server.insuranceOrder("TNDSOTO", "C58", 520000, "Car liability insurance|12 months");
		// The finished page is on the partner host and its URL contains the C58 key registered
		// above; after it, the order dialog is awaited.
		client.onPageFinished(page, "https://insurance-partner.example/dang-ky-bao-hiem-trach-nhiem-dan-su-chu-xe-oto-oC58s.htm");
		// The dialog appears only after the order is fetched, and the view check tells it apart
		// from any other dialog shown before.
		TestEnv.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_code) != null);
		Dialog order = ShadowDialog.getLatestDialog();
		assertEquals(orderId, ((TextView) order.findViewById(R.id.tv_order_code)).getText().toString());
		order.findViewById(R.id.ok).performClick();
		DataFromPartner pay = (DataFromPartner) shadowOf(insurer).getNextStartedActivity().getSerializableExtra("mp.it.DATA_PARTNER");
		// Order id and amount are joined so one check covers both, e.g. the id, a space, then
		// 520000.
		assertEquals(orderId + " 520000", pay.getOrderId() + " " + pay.getAmount());
		// Handing over the payment also closes the insurer's page.
		assertTrue(insurer.isFinishing());
	}

	@Test
	public void newsListsTheServersItemsAndOpensOneWithItsArticle() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentNews.newInstance()).commitNow();
		ListView list = main.findViewById(R.id.listView1);
		// The adapter is set only once the server's items arrive.
		TestEnv.until(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second item; getView builds it fresh to read its title.
		TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.title);
		assertEquals("Settle before 23:00", title.getText().toString());

		// The click passes position 1 and id 1, yet the detail gets id 2 below, so the id is taken
		// from the item's data, not from the list position.
		list.performItemClick(title, 1, 1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(2, detail.getIntExtra("id", 0));
		ActivityNewsDetail article = Robolectric.buildActivity(ActivityNewsDetail.class, detail).setup().get();
		WebView page = article.findViewById(R.id.webView1);
		TestEnv.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		// The article body comes last in the HTML loaded into the WebView, after whatever the
		// screen puts before it.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.endsWith("<p>Batches settled after 23:00 are paid the next day.</p>"));
	}

	@Test
	public void supportShowsItsTopicsAndTheHotlineOpensTheDialer() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentSupports()).commitNow();
		assertEquals(main.getString(R.string.SUPPORT_PAY), ((TextView) main.findViewById(R.id.support_pay)).getText().toString());

		// The hotline dialog is a platform fragment, so it goes through getFragmentManager, and
		// executePendingTransactions makes it attach and build its view before it is looked up by
		// tag.
		new DialogSupportHotline().show(main.getFragmentManager(), "hotline");
		main.getFragmentManager().executePendingTransactions();
		((DialogSupportHotline) main.getFragmentManager().findFragmentByTag("hotline")).getView().findViewById(R.id.call).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Its call button opens the dialer with the hotline number filled in rather than placing
		// the call.
		assertEquals(Uri.parse("tel:19001234"), dial.getData());
	}
}
