/*
 * Lists one channel's programmes from now to a day ahead. onCreate names the screen from the
 * channel cache, builds the adapter over mPrograms and asks for the block that holds now. Each
 * answer adds its unended, unseen programmes to mLoaded, rebuilds mPrograms from it and asks for
 * the next block, so only one request runs at a time. A failure shows the error and stops the
 * chain.
 */
package fr.evlevel.android.compagnon.tv;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVProgram;

/**
 * The programmes of one channel (extra "channel", a TVBouquetChannel) from now to the next 24
 * hours, fetched block by block.
 */
public class ChannelProgramActivity extends BaseTvActivity {
    /**
     * The guide answers per block of two hours, in seconds.
     */
    public static final long BLOCK = 7200;
    /**
     * A day in seconds: the range asked for, counted from mFirstBlock.
     */
    public static final long SPAN = 86400;

    public TVBouquetChannel mChannel;
    public ArrayList<TVProgram> mPrograms = new ArrayList<>();
    /**
     * The programmes of every block received, by id: a programme across two blocks comes in both.
     */
    public final TVProgram.Map mLoaded = new TVProgram.Map();
    public ArrayAdapter<TVProgram> mAdapter;
    /**
     * Start of the two-hour block that held the current time when the screen opened, in seconds.
     */
    public long mFirstBlock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_program);

        mChannel = getIntent().getParcelableExtra("channel");
        TVChannel channel = EntityCache.tvChannels != null ? EntityCache.tvChannels.get(mChannel.uuid) : null;
        // Without a cached name, because the cache is empty or lacks this uuid, the title is the
        // channel number alone.
        setTitle(channel != null ? mChannel.number + " - " + channel.name : String.valueOf(mChannel.number));

        mAdapter = new ArrayAdapter<TVProgram>(this, R.layout.cell_channel_program, R.id.program_title, mPrograms) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TVProgram program = getItem(position);
                TextView subtitle = view.findViewById(R.id.program_subtitle);
                TextView date = view.findViewById(R.id.program_date);

                ((TextView) view.findViewById(R.id.program_title)).setText(program.title);
                subtitle.setText(program.subtitle);
                // Set both ways because a reused cell may still hold the previous programme's
                // subtitle.
                subtitle.setVisibility(TextUtils.isEmpty(program.subtitle) ? View.GONE : View.VISIBLE);
                date.setText(EntityResourcesUtils.TVProgram.getFormattedStartTime(getContext(), program)
                        + " - " + EntityResourcesUtils.TVProgram.getFormattedEndTime(getContext(), program));
                return view;
            }
        };
        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(mAdapter);

        long now = System.currentTimeMillis() / 1000L;
        // Rounded down to a multiple of BLOCK: at now = 1000000, now % 7200 is 6400, so the first
        // block starts at 993600.
        mFirstBlock = now - now % BLOCK;
        startProgramsRequest(mFirstBlock);
    }

    public final void startProgramsRequest(final long date) {
        EvlevelOsService.Factory.getInstance().getTvProgramsByChannel(mChannel.uuid, date).enqueue(this, new FbxCallback<TVProgram.Map>() {
            @Override
            public void onSuccess(TVProgram.Map result) {
                long now = System.currentTimeMillis() / 1000L;

                // Ended ones are left out.
                for (TVProgram program : result.values()) {
                    // A programme is kept while its end, start plus duration, is still ahead. For
                    // a repeated id, the first copy seen is kept.
                    if (program.date + program.duration > now && !mLoaded.containsKey(program.id)) {
                        mLoaded.put(program.id, program);
                    }
                }
                // Emptied and refilled rather than replaced, because the adapter holds this very
                // list.
                mPrograms.clear();
                mPrograms.addAll(mLoaded.asSortedList());
                mAdapter.notifyDataSetChanged();
                // Requests the blocks starting at mFirstBlock + k * 7200 for k from 0 to 11:
                // twelve blocks in all, the last ending at mFirstBlock + 86400.
                if (date + BLOCK < mFirstBlock + SPAN) {
                    startProgramsRequest(date + BLOCK);
                }
            }

            @Override
            public void onFailure(ApiException e) {
                displayError(e);
            }
        });
    }
}
