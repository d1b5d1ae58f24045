/*
 * Fetches one folder's listing, keeps its images in the file browser's sort, and pages through
 * them in a ViewPager, one ImageView per page loaded from the box. The pager adapter is set only
 * once the listing arrives, so until then a progress view shows and the pager is empty. The title
 * follows the page shown. The current page is saved as "index" so recreation reopens on the same
 * image.
 */
package fr.evlevel.android.compagnon.media;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.files.FileListFragment;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.EvlevelFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages through the images of a box folder. Extras: "folderPath" (Base64 path of the folder) and
 * "index", the image to show first among the folder's images, in the file browser's sort.
 */
public class ImageViewerActivity extends AbstractBaseActivity {

    /**
     * Filled once, by the listing callback. Page positions and titles are indexes into it.
     */
    public ArrayList<EvlevelFile> mImages = new ArrayList<>();
    public ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        mPager = findViewById(R.id.pager);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(mImages.get(position).name);
            }
        });

        // A saved index takes priority over the extra, so recreation keeps the image shown. With
        // neither, the first image opens.
        final int index = savedInstanceState != null
                ? savedInstanceState.getInt("index")
                : getIntent().getIntExtra("index", 0);
        EvlevelOsService.Factory.getInstance().listFiles(getIntent().getStringExtra("folderPath"))
                .enqueue(this, new FbxCallback<List<EvlevelFile>>() {
                    @Override
                    public void onSuccess(List<EvlevelFile> files) {
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        for (EvlevelFile file : files) {
                            // Non-image files are skipped, so the index counts images only.
                            if (file.isImage()) {
                                mImages.add(file);
                            }
                        }
                        // In the order the file browser shows them, so the index is the same.
                        Collections.sort(mImages, FileListFragment.comparator(Configuration.getInstance(getApplicationContext()).getFileSort()));
                        mPager.setAdapter(new ImagePagerAdapter());
                        // The index is -1 when the opened image was not found in the folder.
                        int position = Math.max(0, Math.min(index, mImages.size() - 1));
                        mPager.setCurrentItem(position, false);
                        // An empty folder leaves the title unchanged.
                        if (!mImages.isEmpty()) {
                            setTitle(mImages.get(position).name);
                        }
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        displayError(e, true);
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager's current item is the position in mImages, which is what the listing callback
        // reads back as the index.
        outState.putInt("index", mPager.getCurrentItem());
    }

    public class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The view fills the whole page, and FIT_CENTER keeps the image's proportions.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The file's content, relative to the box's API url; the path is one URL segment.
            Utils.loadImage(getApplicationContext(), "dl/" + Uri.encode(mImages.get(position).path), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem returns the view itself, so it is removed directly; isViewFromObject
            // relies on the same identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
