/*
 * Shows TV recordings in a list grouped under sticky day headers and forwards the user's actions
 * on them to a TVRecordsListener. The listener comes from the host context in onAttach or from
 * setTVRecordsListener. Records passed to setItems are sorted in place before the base class
 * receives them: first by TVRecord's own comparator, then by the key held in mSort.
 * TVRecordAdapter fills each row and builds headers from getHeaderId and getHeaderText, so rows
 * with the same start day share one header. mCheckedRecords is shared by the multi-choice
 * callbacks: rows are added as they are checked, read when an action is chosen, and cleared when
 * the action mode ends.
 */
package fr.evlevel.android.compagnon.tv;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.ui.AbstractItemSectionListPageFragment;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * RecordType lets one fragment hold a list of a single TVRecord subtype; the comparator and the
 * row binding branch on whether items are TVRecord.Finished.
 */
public class TVRecordsFragment<RecordType extends TVRecord> extends AbstractItemSectionListPageFragment<RecordType> {
    /**
     * 24-hour "HH:mm" in the French locale, used for the end time shown on each row.
     */
    public static final SimpleDateFormat HOUR_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.FRENCH);
    /**
     * Full weekday, day number and full month name in French; used for the sticky header text.
     */
    public static final SimpleDateFormat HEADER_DATE_FORMAT = new SimpleDateFormat("EEEE dd MMMM", Locale.FRENCH);
    /**
     * Every action path checks this for null, so clicks made while the fragment is detached are
     * ignored.
     */
    public TVRecordsListener mTVRecordsListener;
    /**
     * Rows checked in the contextual action mode, in check order; duplicates are not filtered, and
     * removal uses equals on the record.
     */
    public ArrayList<TVRecord> mCheckedRecords = new ArrayList<>();
    /**
     * Secondary sort key, used only when TVRecord's own comparator reports a tie.
     */
    public TVRecordsActivity.TvRecordsTabFragment.Sort mSort = TVRecordsActivity.TvRecordsTabFragment.Sort.date;

    public static <T extends TVRecord> TVRecordsFragment<T> newInstance(int tabPosition) {
        final Bundle args = new Bundle();
        // The tab position is stored in the arguments under "fragmentPosition".
        args.putInt("fragmentPosition", tabPosition);
        final TVRecordsFragment<T> fragment = new TVRecordsFragment<>();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host that does not implement TVRecordsListener leaves any listener given through the
        // setter in place.
        if (context instanceof TVRecordsListener) {
            this.mTVRecordsListener = (TVRecordsListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that no callback reaches a host after detaching.
        this.mTVRecordsListener = null;
    }

    public void setTVRecordsListener(final TVRecordsListener listener) {
        this.mTVRecordsListener = listener;
    }

    @Override
    public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        if (this.mTVRecordsListener != null) {
            // The record comes from the list view at the clicked position, so its header offsets
            // are taken into account.
            this.mTVRecordsListener.onRecordSelected((TVRecord) listView.getItemAtPosition(position));
        }
    }

    @Override
    public void setItems(final ArrayList<RecordType> records) {
        // Sorting happens in place before the base class receives the list, so the shown order
        // always reflects mSort.
        this.sortItems(records);
        super.setItems(records);
    }
    //根据排序类型，给mItems排序
    public void setSort(final TVRecordsActivity.TvRecordsTabFragment.Sort sort) {
        // Nothing happens when the same sort is chosen again; otherwise mItems is re-sorted and
        // passed back through setItems to refresh the list, which sorts it once more.
        if (sort != this.mSort) {
            this.mSort = sort;
            this.sortItems(this.mItems);
            this.setItems(this.mItems);
        }
    }

    /**
     * Sorts in place. When o1 is a Finished record, both records are cast to Finished, so one list
     * must hold a single kind of record.
     */
    public final void sortItems(final ArrayList<RecordType> records) {
        // A null or empty list is left untouched.
        if (records != null && records.size() > 0) {
            Collections.sort(records, new Comparator<RecordType>() {
                @Override
                public int compare(final RecordType o1, final RecordType o2) {
                    int comp = 0;
                    if (o1 instanceof TVRecord.Finished) {
                        comp = TVRecord.Finished.COMPARATOR.compare((TVRecord.Finished) o1, (TVRecord.Finished) o2);
                    } else {
                        comp = TVRecord.COMPARATOR.compare(o1, o2);
                    }
                    // Only ties on the primary comparator reach the user-chosen key.
                    if (comp == 0) {
                        switch (TVRecordsFragment.this.mSort) {
                            // Date order, which also covers any value not listed here: finished
                            // records newest first and others oldest first, e.g. starts at 18:00
                            // and 20:00 give 20:00 then 18:00 when finished, and 18:00 then 20:00
                            // otherwise.
                            default:
                                if (o1 instanceof TVRecord.Finished) {
                                    return o2.getStartDate().compareTo(o1.getStartDate());
                                } else {
                                    return o1.getStartDate().compareTo(o2.getStartDate());
                                }
                            // With cached channels the comparison is by channel name. If either
                            // channel or name is missing, the code breaks out and the primary
                            // result (0) is returned. Without a cache, the records are compared by
                            // channelUuid.
                            case channel:
                                //by channel
                                if (EntityCache.tvChannels != null) {
                                    TVChannel c1 = EntityCache.tvChannels.get(o1.channelUuid);
                                    TVChannel c2 = EntityCache.tvChannels.get(o2.channelUuid);
                                    if (c1 != null && c2 != null && c1.name != null && c2.name != null) {
                                        return c1.name.compareTo(c2.name);
                                    }
                                } else if (o1.channelUuid != null) {
                                    return o1.channelUuid.compareTo(o2.channelUuid);
                                }
                                break;
                            case title:
                                // Title order uses getName directly, so the sort is
                                // case-sensitive.
                                return o1.getName().compareTo(o2.getName());
                        }
                    }
                    return comp;
                }
            });
        }
    }

    public ArrayList<RecordType> getRecords() {
        // Returns the live list, not a copy; changing it changes what the adapter holds.
        return this.mItems;
    }

    @Override
    public void configureView(final View view, final Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);
        //设置空字符后，再加载完成的时候数据为空时就会显示这个
        this.setEmptyText(this.getString(R.string.pvr_empty_text));
        // Contextual action bar configuration
        final AbsListView listView = this.getListView();
        // Modal multiple choice starts an action mode on long press and routes check changes to
        // the listener below.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            int mNewCount = 0 ;

            @Override
            //记录选中的项，并刷新action mode的菜单
            public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id,
                    final boolean checked) {
                // The record is looked up through the list view so the position matches what the
                // user touched.
                final TVRecord tvRecord = (TVRecord) listView.getItemAtPosition(position);

                if (checked) {
                    TVRecordsFragment.this.mCheckedRecords.add(tvRecord);
                } else {
                    TVRecordsFragment.this.mCheckedRecords.remove(tvRecord);
                }
                // Invalidating makes onPrepareActionMode run again, so the title and the stop and
                // archive items follow each change.
                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                // Restoring, downloading and group enabling are hidden because they apply only to
                // a single record in the row popup.
                mode.getMenuInflater().inflate(R.menu.context_records, menu);

                menu.findItem(R.id.restore_default).setVisible(false);
                menu.findItem(R.id.restore_default_group).setVisible(false);
                menu.findItem(R.id.download).setVisible(false);
                menu.findItem(R.id.enable_group_item).setVisible(false);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {

                // The count for the title comes from the list view rather than from
                // mCheckedRecords.
                final int checkedCount = listView.getCheckedItemCount();

                // Plural title, e.g. three checked rows pick the plural form and format the number
                // 3.
                mode.setTitle(TVRecordsFragment.this.getResources().getQuantityString(R.plurals.pvr_cab_title,
                        checkedCount, checkedCount));

                int runningRecords = 0;
                int finishedNotArchivedRecords = 0;
                //计算选中项中正在录制的项数目和未归档的已完成项数目
                for (final TVRecord record : TVRecordsFragment.this.mCheckedRecords) {
                    if (record.state == TVRecord.State.running) runningRecords++;
                    if (record instanceof TVRecord.Finished &&!((TVRecord.Finished) record).archived) finishedNotArchivedRecords ++;
                }
                // Stop appears if any checked record is running, and archive if any is finished
                // and not archived, e.g. two running rows and one archived finished row show stop
                // but hide archive.
                menu.findItem(R.id.stop_item).setVisible(runningRecords > 0);
                menu.findItem(R.id.archive_item).setVisible(finishedNotArchivedRecords >0);

                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                //根据不同的item处理不同的动作
                final boolean handled;
                if (TVRecordsFragment.this.mTVRecordsListener != null) {
                    // Exactly one checked record goes to the single-record callback; any other
                    // count, including zero, goes to the batch callback with a copy, because
                    // finishing the mode clears mCheckedRecords.
                    if (TVRecordsFragment.this.mCheckedRecords.size() == 1) {
                        handled = TVRecordsFragment.this.mTVRecordsListener.onRecordActionSelected(
                                TVRecordsFragment.this.mCheckedRecords.get(0), item);
                    } else {
                        handled = TVRecordsFragment.this.mTVRecordsListener.onRecordsActionSelected(
                                new ArrayList<>(TVRecordsFragment.this.mCheckedRecords), item);
                    }
                } else {
                    handled = false;
                }

                // The mode ends whether or not the listener handled the item.
                mode.finish();
                return handled;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                // Clearing here keeps stale rows out of the next action mode.
                TVRecordsFragment.this.mCheckedRecords.clear();
            }
        });
    }

    @Override
    //items：录制列表中的项
    public StickyListHeadersAdapter createListAdapter(final ArrayList<RecordType> items) {
        // ArrayAdapter keeps a reference to this list, so in-place sorting of mItems shows up in
        // the adapter.
        return new TVRecordAdapter(this.getActivity(), items);
    }

    //下面两个方法的作用分别是使每一个具有相同日期的item能够同时只显示出一个headerText，而且这个header能够取出对于任意item的getStartDate()所对应的getTimeInMillis()
    public long getHeaderId(final RecordType item) {
        // Truncates the start time to local midnight in the default time zone, e.g. records at
        // 20:30 and 23:10 on the same day get the same id and so one header.
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(item.getStartDate());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public String getHeaderText(final RecordType item) {
        // Formatted with HEADER_DATE_FORMAT, so records with one header id also get the same text.
        final Date date = item.getStartDate();
        return HEADER_DATE_FORMAT.format(date);
    }


    /**
     * Binds rows from the cell_tv_record layout and supplies day headers for the sticky-header
     * list.
     */
    public class TVRecordAdapter extends ArrayAdapter<RecordType> implements StickyListHeadersAdapter {
        //HeaderViewHolder里只有一个TextView text，这个作用就是将getHeaderText的结果显示出来
        public class HeaderViewHolder {
            public final TextView text;

            /**
             * getHeaderView reads the holder back through getTag on recycled header views.
             */
            private HeaderViewHolder(final View view) {
                this.text = view.findViewById(R.id.title);
                //将holder存为这个view的tag
                view.setTag(this);
            }

        }

        /**
         * Caches the row's subviews and wires its menu button once; getView stores and reuses it
         * under cell_view_holder_tag.
         */
        public  class ViewHolder {
            public final TextView title;
            public final TextView subTitle;
            public final TextView channel;
            public final TextView date;
            public final TextView state;
            public final ProgressBar progress;
            public final ImageView icon;

            public ViewHolder(final View view) {
                this.title = view.findViewById(R.id.title);
                this.subTitle = view.findViewById(R.id.sub_title);
                this.channel = view.findViewById(R.id.channel);
                this.date = view.findViewById(R.id.date);
                this.state = view.findViewById(R.id.state);
                this.progress = view.findViewById(R.id.progress);
                this.icon = view.findViewById(R.id.channel_icon);

                final View menuButton = view.findViewById(R.id.anchor_menu);
                // A focusable child in a list row would stop the row from receiving item clicks.
                menuButton.setFocusable(false);

                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final PopupMenu popup = new PopupMenu(TVRecordsFragment.this.getActivity(), v);
                        final MenuInflater inflater = popup.getMenuInflater();
                        final Menu menu = popup.getMenu();
                        inflater.inflate(R.menu.context_records, menu);
                        // The record is read from the view tag at click time, so a recycled row
                        // offers actions for the record it currently shows, not the one bound when
                        // the holder was built.
                        final TVRecord record = (TVRecord) view.getTag(R.id.cell_model_tag);

                        // Archive appears only for an unarchived Finished record in the finished
                        // state.
                        menu.findItem(R.id.archive_item).setVisible(
                                record.state == TVRecord.State.finished && record instanceof TVRecord.Finished
                                        && !((TVRecord.Finished) record).archived);
                        menu.findItem(R.id.stop_item).setVisible(record.state == TVRecord.State.running);
                        menu.findItem(R.id.restore_default).setVisible(record.state == TVRecord.State.disabled);
                        // A waiting record with a generator offers the group restore in place of
                        // enable; the group enable item appears whenever a generator exists, and
                        // download appears only for a Finished record with a non-empty path.
                        final boolean hasGen = record.state == TVRecord.State.waiting_start_time && record.hasRecordGen;
                        menu.findItem(R.id.restore_default_group).setVisible(hasGen);
                        menu.findItem(R.id.enable_item).setVisible(!hasGen);
                        menu.findItem(R.id.enable_group_item).setVisible(record.hasRecordGen);
                        menu.findItem(R.id.download).setVisible(
                                record instanceof TVRecord.Finished && !TextUtils.isEmpty(((TVRecord.Finished) record).path));
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(final MenuItem itemMenu) {
                                if (TVRecordsFragment.this.mTVRecordsListener != null) {
                                    // Popup actions always go to the single-record callback.
                                    return TVRecordsFragment.this.mTVRecordsListener.onRecordActionSelected(record,
                                            itemMenu);
                                } else {
                                    return false;
                                }
                            }
                        });

                        popup.show();
                    }
                });

                // Stored under its own tag id so it does not collide with the record stored under
                // cell_model_tag.
                view.setTag(R.id.cell_view_holder_tag, this);
            }
        }
        public TVRecordAdapter(final Context context, final List<RecordType> objects) {
            // Passing R.id.title makes ArrayAdapter write the item's toString into the title view
            // on every bind.
            super(context, R.layout.cell_tv_record, R.id.title, objects);
        }
        //得到单个item的view并对其做相应的数据填充和修改
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder vh;

            // super.getView inflates or reuses the row and has already filled the title view.
            final View v =super.getView(position, convertView, parent);

            vh = (ViewHolder) v.getTag(R.id.cell_view_holder_tag);

            // A holder is built only for freshly inflated rows; recycled rows keep theirs.
            if (vh == null) {
                vh = new ViewHolder(v);
            }
            //getItem的结果就是RecordType，即TVRecord的一个具体的子类
            final TVRecord record = this.getItem(position);
            //将record存为view的tag，供弹出菜单使用
            v.setTag(R.id.cell_model_tag, record);

            // Only an empty name replaces the title with the placeholder; otherwise the text set
            // by ArrayAdapter stays.
            if (TextUtils.isEmpty(record.name)) {
                vh.title.setText(Html.fromHtml(TVRecordsFragment.this.getString(R.string.pvr_no_title)));
            }

            if (!TextUtils.isEmpty(record.subname)) {
                vh.subTitle.setText(record.subname);
                vh.subTitle.setVisibility(View.VISIBLE);
            } else {
                vh.subTitle.setVisibility(View.GONE);
            }

            // start and end are in seconds; they are scaled to milliseconds for DateUtils, Date
            // and the progress bar. For example, start 0 and end 5400 give 5400 s, so 1 hour and
            // 30 minutes.
            final long start = record.start * 1000;
            final long end = record.end * 1000;
            final long differenceInSeconds = (end - start) / 1000;
            // Minutes are what remains after whole hours, e.g. 3720 s gives 1 hour and 2 minutes,
            // while 3600 s gives only "1 hour" because zero minutes is skipped.
            final int minutes = (int) (differenceInSeconds % 3600 / 60);
            final int hours = (int) (differenceInSeconds / 3600);
            final List<String> durationStrings = new ArrayList<>(2);

            // hours
            if (hours > 0) {
                durationStrings.add(TVRecordsFragment.this.getResources().getQuantityString(R.plurals.call_log_hours,
                        hours, hours));
            }

            // minutes
            if (minutes > 0) {
                durationStrings.add(TVRecordsFragment.this.getResources().getQuantityString(R.plurals.call_log_minutes,
                        minutes, minutes));
            }

            // compute the duration in seconds if no duration has been computed
            if (durationStrings.size() == 0) {
                durationStrings.add(TVRecordsFragment.this.getResources().getQuantityString(R.plurals.call_log_seconds,
                        (int) (differenceInSeconds), (int) (differenceInSeconds)));
            }

            // The start is shown relative to now (day resolution, absolute beyond a week), then
            // the end time and the joined duration are appended.
            vh.date.setText(DateUtils.getRelativeDateTimeString(this.getContext(), start,
                    DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            vh.date.append(" - ");
            vh.date.append(HOUR_DATE_FORMAT.format(new Date(end)));
            vh.date.append(", " + TVRecordsFragment.this.getString(R.string.pvr_duration,
                    TextUtils.join(" ", durationStrings)));

            //根据是否被disable，来禁用该TVRecord的图标。
            final SpannableStringBuilder ssb = new SpannableStringBuilder();
            // The state text is built first; the repeat marker may be appended to it below.
            switch (record.state) {
                case finished:
                    ssb.append(Html.fromHtml(TVRecordsFragment.this.getString(R.string.pvr_state_finished)));
                    vh.progress.setVisibility(View.INVISIBLE);
                    break;
                case waiting_start_time:
                case starting:
                    ssb.append(Html.fromHtml(TVRecordsFragment.this.getString(R.string.pvr_state_waiting)));
                    vh.progress.setVisibility(View.INVISIBLE);
                    break;
                case start_error:
                case running_error:
                case failed:
                    ssb.append(Html.fromHtml(TVRecordsFragment.this.getString(R.string.pvr_state_error)));
                    vh.progress.setVisibility(View.INVISIBLE);
                    break;
                case disabled:
                    ssb.append(Html.fromHtml(TVRecordsFragment.this.getString(R.string.pvr_state_disabled)));
                    vh.progress.setVisibility(View.INVISIBLE);
                    break;
                case running:
                    ssb.append(Html.fromHtml(TVRecordsFragment.this.getString(R.string.pvr_state_ongoing)));
                    // For a running record the bar spans the duration in milliseconds and shows
                    // elapsed time, e.g. 2 hours gives a maximum of 7,200,000, and one hour in
                    // gives half.
                    vh.progress.setMax((int) (end - start));
                    vh.progress.setProgress((int) (System.currentTimeMillis() - start));
                    vh.progress.setVisibility(View.VISIBLE);
                    break;

            }

            // Zero saturation greys the icon of a disabled record; the else branch resets the
            // filter and alpha because the row may be recycled from a disabled record.
            if (record.state == TVRecord.State.disabled) {
                final ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                vh.icon.setColorFilter(new ColorMatrixColorFilter(matrix));
                vh.icon.setAlpha(0.5f);
            } else {
                vh.icon.setColorFilter(null);
                vh.icon.setAlpha(1.0f);
            }
            // Records with a generator get the repeat label appended to their state text.
            if (record.hasRecordGen) {
                ssb.append(" (").append(TVRecordsFragment.this.getString(R.string.pvr_state_repeated)).append(")");
            }

            vh.state.setText(ssb);
            // Clearing the icon first stops a recycled row from showing the previous channel logo
            // when this record has no cached channel.
            vh.icon.setImageDrawable(null);
            boolean channelInfo ;
            // The cached channel supplies both the name and the logo; without it only the record's
            // own channel name is shown and the icon stays empty.
            if (EntityCache.tvChannels != null) {
                final TVChannel channel = EntityCache.tvChannels.get(record.channelUuid);
                if (channel != null) {
                    channelInfo = true;
                    vh.channel.setText(channel.name);
                    final Configuration configuration = Configuration.getInstance(this.getContext());
                    Utils.loadImage(this.getContext(), channel.logoUrl, vh.icon, configuration);
                } else {
                    channelInfo = false;
                }
            } else {
                channelInfo = false;
            }

            if (!channelInfo) {
                vh.channel.setText(record.channelName);
            }

            return v;
        }

        @Override
        //position是集合中的具体的某一项，将TVRecord.getStartDate{获取该TVRecord开始时间}作为header；
        public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
            HeaderViewHolder headerVH;

            // A header is inflated and given a holder only when no view is recycled; a recycled
            // view returns its holder through getTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.cell_list_section_header, parent, false);
                headerVH = new TVRecordAdapter.HeaderViewHolder(convertView);
            } else {
                headerVH = (TVRecordAdapter.HeaderViewHolder) convertView.getTag();
            }

            final RecordType item = this.getItem(position);
            headerVH.text.setText(TVRecordsFragment.this.getHeaderText(item));
            return convertView;
        }

        @Override
        public long getHeaderId(final int position) {
            // Delegates to the fragment so the header id and the header text follow the same day
            // grouping.
            return TVRecordsFragment.this.getHeaderId(this.getItem(position));
        }

    }
}
