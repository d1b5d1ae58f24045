package fr.evlevel.android.compagnon

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.evlevel.android.compagnon.automation.HomeNodeEndpointsActivity
import fr.evlevel.android.compagnon.automation.HomePairingActivity
import fr.evlevel.android.compagnon.automation.SecuritySensorsActivity
import fr.evlevel.android.compagnon.automation.SecuritySensorsActivity.SecuritySensorsFragment.SectionHeader
import fr.evlevel.android.compagnon.automation.SecuritySensorsActivity.SecuritySensorsFragment.SectionHeaderPresenter
import fr.evlevel.android.compagnon.utils.ClassPresenterAdapter
import fr.evlevel.android.compagnon.utils.Presenter
import fr.evlevel.android.compagnon.utils.Utils
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.entity.HomeTile

/**
 * Home automation dashboard: the box's tiles by room. A tile opens its node; the menu leads to the
 * security sensors and to pairing a new device. Started again with "showDashboard" (after a rule
 * is created), it reads the tiles again.
 */
class MainAutomationActivity : AbstractBaseActivity() {
    private val items = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_automation)
        setTitle(R.string.home_dashboard_title)

        val tilePresenter = TilePresenter()
        tilePresenter.setOnClickListener { tile, _ ->
            startActivity(Intent(this, HomeNodeEndpointsActivity::class.java).putExtra("homeNodeId", tile.nodeId))
        }
        findViewById<RecyclerView>(R.id.list).adapter = ClassPresenterAdapter(items).apply {
            addPresenter(SectionHeader::class.java, SectionHeaderPresenter())
            addPresenter(HomeTile::class.java, tilePresenter)
        }
    }

    override fun onStart() {
        super.onStart()
        loadTiles()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("showDashboard", false)) {
            findViewById<RecyclerView>(R.id.list).scrollToPosition(0)
            loadTiles()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_automation, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_security_sensors -> startActivity(Intent(this, SecuritySensorsActivity::class.java))
            R.id.action_add_device -> startActivity(Intent(this, HomePairingActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun loadTiles() {
        EvlevelOsService.getInstance().homeTileset.enqueue(this, object : FbxCallback<List<HomeTile>> {
            override fun onSuccess(result: List<HomeTile>) {
                items.clear()
                var section: String? = null
                // Tiles without a room come first, under no header.
                result.sortedBy { it.group?.label }.forEach { tile ->
                    if (tile.group?.label != section) {
                        section = tile.group?.label
                        items.add(SectionHeader(section))
                    }
                    items.add(tile)
                }
                findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
                findViewById<View>(R.id.empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(e: ApiException) {
                displayError(e)
            }
        })
    }

    class TilePresenter : Presenter<HomeTile>() {
        override fun getViewLayout(item: HomeTile) = R.layout.cell_home_tile

        override fun bind(itemView: View, item: HomeTile) {
            itemView.findViewById<TextView>(R.id.label).text = item.mainLabel
            itemView.findViewById<TextView>(R.id.value).text = item.data.firstOrNull()?.printableValue()
            Utils.loadImage(itemView.context, item.mainIconUrl(), itemView.findViewById<ImageView>(R.id.icon))
        }
    }
}
