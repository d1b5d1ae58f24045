/*
 * Runs a pairing session with the box. onCreate starts it, and each reply comes back through
 * SessionCallback to onSession, which swaps the single fragment container for the next screen.
 * When the reply holds a step, StepFragment shows it and returns the answers through sendAnswers
 * with the stored session id. When it holds a node, getNodeStep picks the app's follow-up screen
 * by category; otherwise the activity closes. The session id survives recreation through the saved
 * state.
 */
package fr.evlevel.android.compagnon.automation;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.HomeNode;
import fr.evlevel.android.fbxosapi.entity.HomePairingSession;
import fr.evlevel.android.fbxosapi.requestdata.HomePairingAnswersData;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a new device. The box leads the way one step at a time; once the device is paired, the
 * app's own steps for its kind follow: naming, or the keypad's PIN.
 */
public class HomePairingActivity extends AbstractBaseActivity {
    /**
     * Id of the current session, taken from each reply and sent with every answer.
     */
    public long mSessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        setTitle(R.string.home_pairing_title);

        // A fresh start opens a session. After recreation the fragment manager restores the
        // current screen, so only the id is read back.
        if (savedInstanceState == null) {
            showProgress();
            EvlevelOsService.Factory.getInstance().startHomePairing().enqueue(this, new SessionCallback());
        } else {
            mSessionId = savedInstanceState.getLong("sessionId");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("sessionId", mSessionId);
    }

    public void sendAnswers(List<Object> answers) {
        // The progress stays shown until SessionCallback gets the box's reply.
        showProgress();
        EvlevelOsService.Factory.getInstance().answerHomePairing(mSessionId, new HomePairingAnswersData(answers))
                .enqueue(this, new SessionCallback());
    }

    public final void onSession(HomePairingSession session) {
        mSessionId = session.id;
        Fragment fragment;
        Bundle args = new Bundle();
        // A step comes before a node when a reply carries both.
        if (session.step != null) {
            fragment = new StepFragment();
            args.putParcelable("pairingStep", session.step);
        } else if (session.node != null) {
            fragment = getNodeStep(session.node);
            args.putParcelable("node", session.node);
        } else {
            // Cancelled on the way
            fragment = null;
        }
        // No step, or a node with no app steps, ends the activity.
        if (fragment == null) {
            finish();
            return;
        }
        fragment.setArguments(args);
        // replace removes the previous step's fragment, so the container holds only the current
        // screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * The app's steps for a newly paired node, by its category; null when there are none.
     */
    public static Fragment getNodeStep(HomeNode node) {
        // equals is called on each constant, so a null category does not throw and falls through
        // to null, as an unknown one does.
        String category = node.getCategory();
        if (HomeNode.CATEGORY_PIR.equals(category)) {
            return new HomePairingRenameStepFragment.Pir();
        } else if (HomeNode.CATEGORY_KEYFOB.equals(category)) {
            return new HomePairingRenameStepFragment.Keyfob();
        } else if (HomeNode.CATEGORY_DWS.equals(category)) {
            return new HomePairingRenameStepFragment.DoorSwitch();
        } else if (HomeNode.CATEGORY_CAMERA.equals(category)) {
            return new HomePairingRenameStepFragment.Camera();
        } else if (HomeNode.CATEGORY_ALARM.equals(category)) {
            return new HomePairingPinStepFragment();
        }
        return null;
    }

    /**
     * An inner class, so it can reach the activity's progress and error methods; the first reply
     * and every later one go through it.
     */
    public class SessionCallback implements FbxCallback<HomePairingSession> {
        @Override
        public void onSuccess(HomePairingSession session) {
            dismissProgress();
            onSession(session);
        }

        @Override
        public void onFailure(ApiException e) {
            dismissProgress();
            displayError(e, true);
        }
    }

    /**
     * One step as the box describes it; the answers go back to the box.
     */
    public static class StepFragment extends HomePairingStepFragment {
        @Override
        public void sendResults(List<Object> answers) {
            HomePairingActivity activity = (HomePairingActivity) getActivity();
            if (activity != null) {
                // The answers are sent as a new list; when the fragment is detached and has no
                // activity, they are dropped.
                activity.sendAnswers(new ArrayList<>(answers));
            }
        }
    }
}
