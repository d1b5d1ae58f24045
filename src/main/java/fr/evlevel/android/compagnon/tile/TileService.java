package fr.evlevel.android.compagnon.tile;

import androidx.annotation.StringRes;

import fr.evlevel.android.compagnon.R;

/**
 * The dashboard's tiles, one per area of the box. Which tiles show and in what order is kept per
 * box by Configuration.
 */
public class TileService {

    /**
     * Saved by constant name (toString), so constants must not be renamed.
     */
    public enum Tile {
        DOWNLOADS(R.string.pref_key_tile_downloads, R.string.tile_downloads, true),
        FILES(R.string.pref_key_tile_files, R.string.tile_files, true),
        TV(R.string.pref_key_tile_tv, R.string.tile_tv, true),
        TV_RECORDS(R.string.pref_key_tile_tv_records, R.string.tile_tv_records, true),
        CALLS(R.string.pref_key_tile_calls, R.string.tile_calls, true),
        LAN(R.string.pref_key_tile_lan, R.string.tile_lan, true),
        STATE(R.string.pref_key_tile_state, R.string.tile_state, true),
        SETTINGS(R.string.pref_key_tile_settings, R.string.tile_settings, true),
        HOME(R.string.pref_key_tile_home, R.string.tile_home, true),
        PARENTAL(R.string.pref_key_tile_parental, R.string.tile_parental, true);

        @StringRes
        private final int mKeyRes;
        @StringRes
        public final int titleRes;
        public final boolean isDefaultVisible;

        Tile(@StringRes int keyRes, @StringRes int titleRes, boolean isDefaultVisible) {
            mKeyRes = keyRes;
            this.titleRes = titleRes;
            this.isDefaultVisible = isDefaultVisible;
        }

        /**
         * The per-box preference key that tells whether the tile is shown.
         */
        @StringRes
        public int getKeyRes() {
            return mKeyRes;
        }
    }
}
