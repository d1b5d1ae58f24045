package fr.evlevel.android.compagnon.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import fr.evlevel.android.Wait;
import fr.evlevel.android.compagnon.MainAutomationActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.PairedBox;
import fr.evlevel.android.compagnon.ui.AbstractItemListFragment;
import fr.evlevel.android.fbxosapi.entity.HomeNode;
import fr.evlevel.android.standin.Box;
import fr.evlevel.android.standin.HomeArea;

/**
 * Rules: one created for a node from a template, then seen, followed and deleted among its links.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleTest {
    private Box box;

    @Before
    public void setUp() throws Exception {
        box = PairedBox.start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    /**
     * mItems is null until the step's data arrives, so both mItems and the list view must exist
     * before callers click or read.
     */
    private static AbstractItemListFragment<?> step(HomeScenarioCreationActivity activity, Class<?> kind) {
        Wait.until(() -> {
            Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return kind.isInstance(fragment) && ((AbstractItemListFragment<?>) fragment).mItems != null
                    && ((AbstractItemListFragment<?>) fragment).getListView() != null;
        });
        return (AbstractItemListFragment<?>) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void click(AbstractItemListFragment<?> fragment, int position) {
        ListView list = (ListView) fragment.getListView();
        // No row view is passed; the position and the id are the same index.
        list.performItemClick(null, position, position);
    }

    private static void confirm(AbstractItemListFragment<?> fragment) {
        // Finds the view whose text is Valider in the step's view and clicks it.
        Home.text(fragment.getView(), "Valider").performClick();
    }

    @Test
    public void aRuleCreatedShowsAmongTheNodesLinks() {
        HomeArea.Node pir = Home.node(box, "Détecteur salon");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeScenarioCreationActivity.class).putExtra("nodeId", pir.id);
        HomeScenarioCreationActivity activity = Robolectric.buildActivity(HomeScenarioCreationActivity.class, intent).setup().get();

        AbstractItemListFragment<?> rules = step(activity, HomeScenarioCreationActivity.SelectNewRuleFragment.class);
        // The first template offered is the lamp-on-detection rule.
        assertEquals("Allumer une lampe sur détection", rules.mItems.get(0).toString());
        click(rules, 0);

        // The detector and the only lamp are chosen already
        AbstractItemListFragment<?> nodes = step(activity, HomeScenarioCreationActivity.SelectRuleNodesFragment.class);
        assertEquals(2, nodes.mItems.size());
        confirm(nodes);

        AbstractItemListFragment<?> fields = step(activity, HomeScenarioCreationActivity.ConfigurationFieldsFragment.class);
        // The first field opens a choice dialog. Picking its item 1 makes the box store "300" as
        // the rule's first result.
        click(fields, 0);
        AlertDialog duration = (AlertDialog) ShadowDialog.getLatestDialog();
        duration.getListView().performItemClick(null, 1, 1);
        confirm(fields);

        // Finishing creation starts the automation main activity with showDashboard set to true.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainAutomationActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("showDashboard", false));
        assertEquals("300", box.home.rules.get(0).results.get(0));

        // The rule is among the detector's links; it opens, and the link goes.
        HomeNodeEndpointsActivity node = Home.openNode(pir.id);
        Home.page(node, 2);
        HomeNodeEndpointsActivity.RulesFragment links = (HomeNodeEndpointsActivity.RulesFragment) Home.tabs(node).getFragment(2);
        // The link taken from the rules page carries the new rule's label and the id that the
        // click below must send.
        HomeNode.Link link = links.mItems.get(0);
        assertEquals("Allumer une lampe sur détection", link.getLabel());
        links.onListItemClick(links.getListView(), null, 0, 0);
        // Clicking the link starts an activity with the link's id in the homeNodeId extra.
        assertEquals(link.getId(), shadowOf(node).getNextStartedActivity().getLongExtra("homeNodeId", 0));

        View row = Home.row(links.getListView(), "Allumer une lampe sur détection");
        row.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The row's menu button opens a popup, and its delete item is passed to the popup's
        // listener. The link then leaves the page, and one link remains on the box.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete_link));
        Wait.until(() -> links.mItems.isEmpty());
        assertEquals(1, box.home.links.size());
    }
}
