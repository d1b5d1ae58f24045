package fr.evlevel.android.fbxosapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import fr.evlevel.android.PairedBox;
import fr.evlevel.android.Wait;
import fr.evlevel.android.fbxosapi.entity.Authorization;
import fr.evlevel.android.fbxosapi.entity.ConnectionConfiguration;
import fr.evlevel.android.fbxosapi.entity.SystemConfiguration;
import fr.evlevel.android.fbxosapi.requestdata.AuthorizeData;
import fr.evlevel.android.standin.Box;

/**
 * Pairing with the box through the API client, in the order the box list screen does it.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Box box;
    private Context context;

    @Before
    public void setUp() throws Exception {
        box = new Box().start();
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is already stored when discovery reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(EvlevelDiscoveryManager.PREF_BOX_ADDRESS, box.address()).commit();
        EvlevelOsService.Factory.initService(context, null, "Compagnon", false);
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    private Wait.Reply<Authorization> authorize(FbxConfiguration evlevel) {
        // Drops any configuration stored for this uid, so the authorization starts from an
        // unpaired state.
        EvlevelOsService.Factory.removeConfiguration(evlevel.getEvlevelUid());
        Wait.Reply<Authorization> reply = new Wait.Reply<>();
        EvlevelOsService.Factory.getInstance(evlevel)
                .authorizeTracked(new AuthorizeData(context, "Compagnon", "1.0", "phone"))
                .enqueue(null, reply);
        // The box's grant() and deny() only change authorizations that are still pending, so
        // answering before the request has arrived would have no effect.
        Wait.until(box::authorizing);
        return reply;
    }

    @Test
    public void pairsWhenGrantedOnTheBox() {
        FbxConfiguration evlevel = PairedBox.discover();
        assertTrue(evlevel.isLocal());
        assertFalse(evlevel.isAuthorized());

        Wait.Reply<Authorization> authorization = authorize(evlevel);
        // Granting also stores the app token on the box; its session login checks the HMAC of a
        // challenge against that token.
        box.grant();
        Wait.until(() -> authorization.done);
        assertNull(authorization.error);
        assertTrue(evlevel.isAuthorized());

        EvlevelOsService service = EvlevelOsService.Factory.getInstance(evlevel);
        Wait.Reply<ConnectionConfiguration.Result> connection = Wait.call(service.getConnectionConfiguration());
        assertNull(connection.error);
        assertFalse(connection.result.httpsAvailable);
        assertTrue(evlevel.isConnected());
        // The box starts with no admin password, so its session reply carries password_set false.
        assertFalse(evlevel.isPasswordSet());

        Wait.Reply<SystemConfiguration> system = Wait.call(service.getSystemConfiguration());
        // The box reports its model field, "v7", as model_info name.
        assertEquals(SystemConfiguration.ModelInfo.BoxName.v7, system.result.getModelInfo().getName());
    }

    @Test
    public void deniedAuthorizationFailsWithItsErrorCode() {
        FbxConfiguration evlevel = PairedBox.discover();
        Wait.Reply<Authorization> authorization = authorize(evlevel);
        box.deny();
        Wait.until(() -> authorization.done);
        // Once an authorization is denied, polling it gets a 403 reply with error_code "denied".
        assertEquals(ErrorCode.denied, authorization.error.errorCode);
        assertFalse(evlevel.isAuthorized());
    }

    @Test
    public void aLostSessionIsOpenedAgain() {
        FbxConfiguration evlevel = PairedBox.discover();
        Wait.Reply<Authorization> authorization = authorize(evlevel);
        box.grant();
        Wait.until(() -> authorization.done);
        EvlevelOsService service = EvlevelOsService.Factory.getInstance(evlevel);
        assertNull(Wait.call(service.getSystemConfiguration()).error);

        // Afterwards the box answers auth_required to the old session token, so this call only
        // succeeds if the service gets past that reply without reporting an error.
        box.dropSessions();
        assertNull(Wait.call(service.getSystemConfiguration()).error);
    }
}
