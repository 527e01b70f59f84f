package cordova.plugin.zap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatDrawableManager;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does for the plug-in what the app's activity and cordova.js do, with the real Cordova framework: it reads the
 * feature from plugin.xml, builds the web view and its plugin manager, calls actions through the
 * _cordovaNative bridge and decodes the answers that the JavaScript side would receive.
 */
class CordovaHost {

	/** One answer as cordova.js receives it. */
	static class Answer {
		final boolean ok, keepCallback;
		final int status;
		final String callbackId, message;

		Answer(String encoded) {
			ok = encoded.charAt(0) == 'S';
			keepCallback = encoded.charAt(1) == '1';
			int space = encoded.indexOf(' '), next = encoded.indexOf(' ', space + 1);
			status = Integer.parseInt(encoded.substring(2, space));
			callbackId = encoded.substring(space + 1, next);
			String payload = encoded.substring(next + 1);
			// 's' marks a string; a JSON object comes as it is
			message = payload.startsWith("s") ? payload.substring(1) : payload;
		}

		/** A live reading: an OK string on a kept callback. Every other answer ends a call. */
		boolean isReading() {
			return ok && keepCallback && !message.startsWith("{");
		}

		@Override
		public String toString() {
			return (ok ? "ok " : "error ") + message;
		}
	}

	final AppCompatActivity activity;
	final CordovaInterfaceImpl cordova;
	private final ExposedJsApi bridge;
	private final int secret;
	private final List<Answer> received = new ArrayList<>();
	private int callbacks;

	CordovaHost() throws Exception {
		try {
			AppCompatDrawableManager.preload();
		} catch (NoClassDefFoundError e) {
			// the AARs bring no R classes; appcompat's drawables are not needed here
		}
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		cordova = new CordovaInterfaceImpl(activity);
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		config.parse(xml);
		CordovaWebViewImpl webView = new CordovaWebViewImpl(
				CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
		webView.init(cordova, config.getPluginEntries(), config.getPreferences());
		cordova.onCordovaInit(webView.getPluginManager());

		WebView view = (WebView) webView.getView();
		JsPromptResult prompt = new JsPromptResult(result -> { });
		shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "",
				"gap_init:0", prompt);
		secret = Integer.parseInt(prompt.getStringResult());
		bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
	}

	/** Calls cordova.exec(service, action, args) and returns the callback id. */
	String exec(String service, String action, String argsJson) throws Exception {
		String callbackId = service + ++callbacks;
		decode(bridge.exec(secret, service, action, callbackId, argsJson));
		return callbackId;
	}

	/** Every answer that callbackId has received so far. */
	List<Answer> answers(String callbackId) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		decode(bridge.retrieveJsMessages(secret, false));
		List<Answer> answers = new ArrayList<>();
		for (Answer answer : received) {
			if (answer.callbackId.equals(callbackId)) {
				answers.add(answer);
			}
		}
		return answers;
	}

	/** Polls, idling the main looper, until callbackId receives an answer that last accepts. */
	List<Answer> awaitAnswer(String callbackId, Predicate<Answer> last, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		List<Answer> answers = answers(callbackId);
		while (answers.stream().noneMatch(last) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			answers = answers(callbackId);
		}
		return answers;
	}

	/** Answers that end a call: anything but a live reading. */
	List<Answer> awaitLast(String callbackId, long timeoutMillis) throws Exception {
		return awaitAnswer(callbackId, answer -> !answer.isReading(), timeoutMillis);
	}

	private void decode(String messages) {
		// "<length> <message>" again and again
		for (int at = 0; messages != null && at < messages.length(); ) {
			int space = messages.indexOf(' ', at);
			int length = Integer.parseInt(messages.substring(at, space));
			received.add(new Answer(messages.substring(space + 1, space + 1 + length)));
			at = space + 1 + length;
		}
	}
}
