/*
 * Tests the push side: the messaging service turning incoming messages into notifications and
 * storing new tokens, the registrar storing the token from a completed task, and the dependency
 * component built over a context. Notifications are inspected through Robolectric's notification
 * manager shadow, and stored tokens through the "TelvinexApp" preferences, where the bridge's
 * getFCMToken reads them.
 */
package ir.telvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.AppModule;
import unnamed.DoubleCheckedLazy;
import unnamed.FcmRegistrar;
import unnamed.ServiceComponent;

public class PushTest extends AppTest {
    @Test
    public void messagesPostAnnouncementsThatOpenTheAppAndANewTokenReachesTheBridge() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf(context().getSystemService(NotificationManager.class));
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "No body").build());
        // A data message with a title but no body posts no notification.
        assertTrue(notifications.getAllNotifications().isEmpty());

        Bundle payload = new Bundle();
        // Keys with the gcm.n. prefix form the notification part of the message, which
        // RemoteMessage exposes as its title and body.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Gold is up");
        payload.putString("gcm.n.body", "2% today");
        service.onMessageReceived(new RemoteMessage(payload));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Announcements", shown.getChannelId());
        assertEquals("Gold is up", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2% today", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(context().getSystemService(NotificationManager.class).getNotificationChannel("Announcements"));

        // A data-only message that carries both a title and a body is also shown.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "Rates").addData("body", "New").build());
        assertTrue(notifications.getAllNotifications().stream()
                .anyMatch(n -> "Rates".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        service.onNewToken("token-2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The token from onNewToken is stored where a newly built activity's bridge reads it back.
        assertEquals("token-2", activity.new WebAppInterface().getFCMToken());
    }

    @Test
    public void registrarStoresASuccessfulTokenAndKeepsItOnFailure() {
        FcmRegistrar registrar = new FcmRegistrar();
        registrar.context = Robolectric.buildActivity(MainActivity.class).get();
        registrar.onComplete(Tasks.forResult("token-3"));
        // A failed task leaves the previously stored token in place instead of clearing it.
        registrar.onComplete(Tasks.forException(new Exception("offline")));
        assertEquals("token-3", prefs("TelvinexApp").getString("fcm_token", null));
    }

    @Test
    public void componentIsWiredOverTheContextWithOneInstancePerDoubleCheck() {
        Context context = context();
        ServiceComponent component = new FcmRegistrar(context).buildComponent();
        assertSame(context, component.registrar.get());
        for (DoubleCheckedLazy provider : new DoubleCheckedLazy[] {
                component.appContext, component.bindingRef, component.composite, component.service}) {
            // Each double-checked provider returns the same instance on every call.
            assertSame(provider.get(), provider.get());
        }
        // The plain context factory, unlike the double-checked providers, creates a new object on
        // each call.
        assertNotSame(AppModule.contextFactory.get(), AppModule.contextFactory.get());

        // Building without a context fails at once, with a message that names the missing type.
        IllegalStateException noContext = assertThrows(IllegalStateException.class, () -> new FcmRegistrar().buildComponent());
        assertEquals("android.content.Context must be set", noContext.getMessage());
    }
}
