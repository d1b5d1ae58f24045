/*
 * Shows the home automation service's alarm sensor tiles as a list grouped by section, under an
 * overall status line and a tinted icon. The activity hosts a single fragment. On start, the
 * fragment fetches the tileset and keeps only the alarm_sensor tiles. It sorts them by group
 * label, flattens them into header and tile items for a presenter-based adapter, and updates the
 * status. It then reposts itself after the shortest refresh interval found, and onStop cancels the
 * pending post. The activity's enter transition stays postponed until the fragment has filled in
 * the status.
 */
package fr.evlevel.android.compagnon.automation

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.content.res.use
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import fr.evlevel.android.compagnon.AbstractBaseActivity
import fr.evlevel.android.compagnon.AbstractTransitionActivity
import fr.evlevel.android.compagnon.R
import fr.evlevel.android.compagnon.utils.ClassPresenterAdapter
import fr.evlevel.android.compagnon.utils.Presenter
import fr.evlevel.android.compagnon.utils.Utils
import fr.evlevel.android.fbxosapi.ApiException
import fr.evlevel.android.fbxosapi.FbxCallback
import fr.evlevel.android.fbxosapi.EvlevelOsService
import fr.evlevel.android.fbxosapi.entity.HomeNode
import fr.evlevel.android.fbxosapi.entity.HomeTile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

class SecuritySensorsActivity : AbstractTransitionActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_single_tile_fragment)
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			supportFragmentManager.beginTransaction()
				.add(R.id.fragment_single_tile_host, SecuritySensorsFragment())
				.commit()
		}
		// The fragment's configureStatus resumes this transition, and it first runs in
		// onViewCreated, before any tiles arrive.
		supportPostponeEnterTransition()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			// Up navigation uses supportFinishAfterTransition so the exit transition plays instead
			// of an abrupt finish.
			android.R.id.home -> {
				supportFinishAfterTransition()
				true
			}
			else -> {
				super.onOptionsItemSelected(item)
			}
		}
	}

	class SecuritySensorsFragment : Fragment() {

		/**
		 * The same Runnable instance is posted and removed, so removeCallbacks cancels exactly the
		 * pending poll.
		 */
		var refresh = Runnable { requestTiles() }
			private set
		/**
		 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
		 * polls run there.
		 */
		val handler = Handler()
		val sensors = ArrayList<HomeTile>()
		/**
		 * Mixes SectionHeader and HomeTile objects; the adapter picks a presenter by each item's
		 * class.
		 */
		val items = ArrayList<Any>()

		override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
		): View {
			return inflater.inflate(R.layout.fragment_home_security_sensors, container, false)
		}

		override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
			super.onViewCreated(view, savedInstanceState)

			val listView: RecyclerView = view.findViewById(R.id.list)
			val adapter = ClassPresenterAdapter(items)

			val securitySensorPresenter = SecuritySensorPresenter()
			securitySensorPresenter.setOnClickListener { item, _ ->
				val intent = Intent(activity, HomeNodeEndpointsActivity::class.java)
				intent.putExtra(
					"homeNodeId",
					item.nodeId
				)
				startActivity(intent)
			}
			adapter.addPresenter(HomeTile::class.java, securitySensorPresenter)
			adapter.addPresenter(
				SectionHeader::class.java,
				SectionHeaderPresenter()
			)
			listView.adapter = adapter

			// Sensors are still empty here, so the status reads OK and the postponed transition
			// starts before the first reply.
			configureStatus()

			val animator = DefaultItemAnimator()
			// Each poll calls notifyItemRangeChanged on every row, and change animations would
			// make the whole list flicker.
			animator.supportsChangeAnimations = false
			listView.itemAnimator = animator

		}

		override fun onStart() {
			super.onStart()

			requestTiles()
		}

		override fun onStop() {
			super.onStop()
			handler.removeCallbacks(refresh)
		}

		fun requestTiles() {
			// Clearing first means a call from onStart while a poll is pending does not start a
			// second polling loop.
			handler.removeCallbacks(refresh)
			EvlevelOsService.getInstance().homeTileset
				.enqueue(activity, object : FbxCallback<List<HomeTile>> {
					override fun onSuccess(result: List<HomeTile>) {
						sensors.clear()
						sensors.addAll(result.filter { it.type == HomeTile.TileType.alarm_sensor })

						val oldSize = items.size

						items.clear()
						var section: String? = null
						// sortedBy places null labels first, and section starts as null, so
						// ungrouped tiles get no header. Example: labels B, null, A, A give
						// tile(null), header A, A, A, header B, B.
						sensors.sortedBy { it.group?.label }.forEach { tile ->
							if (tile.group?.label != section) {
								section = tile.group?.label
								items.add(SectionHeader(section))
							}
							items.add(tile)
						}

						// Rows common to both lists are marked changed, then the tail is removed
						// or inserted: old 5 and new 3 changes 0..2 and removes 2 from 3; old 3
						// and new 5 changes 3 and inserts 2 at 3. If the view or adapter is gone,
						// the method returns before reposting, so polling ends.
						view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyItemRangeChanged(
							0,
							min(oldSize, items.size)
						) ?: return
						if (oldSize > items.size) {
							view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyItemRangeRemoved(
								items.size,
								oldSize - items.size
							) ?: return
						} else {
							view?.findViewById<RecyclerView>(R.id.list)?.adapter?.notifyItemRangeInserted(
								oldSize,
								items.size - oldSize
							) ?: return
						}

						configureStatus()

						// This is the smallest positive refresh over every data entry of every
						// sensor, used as milliseconds: entries of 5000 and 1000 give 1000, and
						// with none the delay is 2000.
						val refreshRate =
							sensors.flatMap { it.data }.filter { it.refresh > 0 }.minByOrNull { it.refresh }?.refresh
								?: 2000L
						// A reply that comes after onStop posts nothing; onStart polls again.
						if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
							handler.postDelayed(refresh, refreshRate)
						}
					}

					override fun onFailure(error: ApiException) {
						// Nothing is reposted on failure, so polling halts until the next onStart;
						// the error is shown only when the host is an AbstractBaseActivity.
						val baseActivity = activity as? AbstractBaseActivity ?: return
						baseActivity.displayError(error)
					}
				})
		}

		fun configureStatus() {
			// A sensor without data, whose state is unknown, does not count as alerting, as in
			// getStatusText. With no sensors, all() is true and the status reads OK.
			val statusOk = sensors.all { it.data.firstOrNull()?.boolValue != false }
			if (statusOk) {
				view?.findViewById<TextView>(R.id.alarm_status_main)?.text =
					getString(R.string.home_alarm_status_ok)
			} else {
				view?.findViewById<TextView>(R.id.alarm_status_main)?.text =
					getStatusText(sensors, context)
			}
			// The drawable is mutated so the tint does not spread to other users of the same
			// drawable state. Without an icon or context, the method returns before the postponed
			// transition is started.
			val background = view?.findViewById<ImageView>(R.id.alarm_icon)?.drawable?.mutate()
				?: return
			val ctx = context ?: return
			DrawableCompat.setTint(
				background,
				ContextCompat.getColor(
					ctx,
					if (statusOk) R.color.home_alarm_state_color_ok else R.color.home_alarm_state_color_nok
				)
			)
			view?.findViewById<ImageButton>(R.id.alarm_history)?.visibility = View.GONE

			activity?.supportStartPostponedEnterTransition()
		}

		class SectionHeader(
			val title: String?
		)

		class SectionHeaderPresenter : Presenter<SectionHeader>() {
			override fun getViewLayout(item: SectionHeader): Int {
				return R.layout.cell_list_section_header
			}

			override fun bind(itemView: View, item: SectionHeader) {
				itemView.findViewById<TextView>(R.id.title).text = item.title
			}
		}


		class SecuritySensorPresenter : Presenter<HomeTile>() {
			/**
			 * Formats history timestamps for the state text built in getState.
			 */
			private val DATE_FORMAT = SimpleDateFormat("dd/MM à HH:mm", Locale.FRENCH)
			override fun getViewLayout(item: HomeTile) = R.layout.home_alarm_sensor

			override fun bind(itemView: View, item: HomeTile) {
				itemView.findViewById<TextView>(R.id.sensor_name).text =
					item.mainLabel
				val mainData = item.data.firstOrNull()
				Utils.loadImage(
					itemView.context,
					item.mainIconUrl(),
					itemView.findViewById<ImageView>(
						R.id.sensor_icon
					)
				)
				// A false boolValue shows the state in the alert colour; a true one uses the
				// theme's secondary text colour, with black as the fallback.
				if (mainData != null && mainData.value != null) {
					val stateView = itemView.findViewById<TextView>(R.id.sensor_state)
					stateView.text = getState(mainData, itemView)
					val textColorSecondary = itemView.context.theme.obtainStyledAttributes(
						intArrayOf(android.R.attr.textColorSecondary)
					).use { it.getColor(0, Color.BLACK) }
					val valueColor =
						if (mainData.boolValue) textColorSecondary else ResourcesCompat.getColor(
							itemView.resources,
							R.color.home_alarm_state_color_nok,
							itemView.context.theme
						)
					stateView.setTextColor(valueColor)

					// Rows are recycled, so the warning icons are rebuilt on every bind.
					itemView.findViewById<LinearLayout>(R.id.warnings).removeAllViews()
					// A bool entry warns when its value parses as true. An int entry warns when
					// its value lies in the inclusive range[0]..range[1], which needs at least two
					// bounds: a range of 0 and 20 with value 15 adds an icon.
					item.data.filter { it.ui?.display == HomeNode.Endpoint.Ui.Display.warning }
						.forEach { data ->
							val warning = when (data.valueType) {
								HomeTile.Data.ValueType.bool -> (data.value?.toBoolean() ?: false)
								HomeTile.Data.ValueType.int -> {
									val value = data.value?.toDouble()
									data.ui?.range?.let { range ->
										value != null && range.size >= 2 &&
											(range[0]..range[1]).contains(value)
									} ?: false
								}
								else -> false
							}

							if (warning) {
								val warningIcon = ImageView(itemView.context)
								Utils.loadImage(itemView.context, data.iconUrl(), warningIcon)
								warningIcon.adjustViewBounds = true
								itemView.findViewById<LinearLayout>(R.id.warnings)
									.addView(warningIcon)
							}

						}
				} else {
					// A previous binding's warnings and alert colour are cleared here too.
					itemView.findViewById<LinearLayout>(R.id.warnings).removeAllViews()
					val stateView = itemView.findViewById<TextView>(R.id.sensor_state)
					stateView.text = itemView.context.getText(R.string.home_unknown_state)
					stateView.setTextColor(itemView.context.theme.obtainStyledAttributes(
						intArrayOf(android.R.attr.textColorSecondary)
					).use { it.getColor(0, Color.BLACK) })
				}
				val rightButton = itemView.findViewById<ImageButton>(R.id.right_arrow)
				// The arrow is always shown, and its click forwards the tile and row to the
				// listener set on the presenter.
				rightButton.visibility = View.VISIBLE

				rightButton.setOnClickListener {
					onClickListener?.invoke(item, itemView)
				}
			}

			private fun getState(data: HomeTile.Data, view: View): String {
				// A last history value of 1 picks the OK string, and any other value the alert
				// string. Both include the printable value and the timestamp, converted from
				// seconds to milliseconds. Without history, only the printable value is shown.
				return data.history?.lastOrNull()?.let {
					view.context.getString(
						if (it.value == 1) R.string.home_secrity_sensor_state_ok else R.string.home_secrity_sensor_state_nok,
						data.printableValue(),
						DATE_FORMAT.format(Date(1000 * it.timestamp))
					)
				} ?: data.printableValue()
			}

		}
	}

}
