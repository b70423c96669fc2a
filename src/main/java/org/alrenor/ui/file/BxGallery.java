/*
 * Shows a swipeable, full-screen set of images whose paths or URLs arrive in the launching intent,
 * starting at a given index and optionally offering deletion. The activity and its
 * ImagePagerAdapter share one path list, so a path removed through the adapter is seen by the
 * title counter and by the delete logic. Pages load through the shared ImageLoader, with a
 * low-resolution preview behind http images until the full image arrives. Deleted paths are
 * gathered and handed back to the caller with result code 200 when the back button is pressed or
 * the last image is deleted. A long press offers to save the shown image to the system gallery.
 */
package org.alrenor.ui.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.alrenor.BXNonImageFileNameGenerator;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.utils.BxStringUtil;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;

public class BxGallery extends BaseActivity implements ViewPager.OnPageChangeListener {

    // 获取ImageLoader的实例
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Same list object the adapter holds; the adapter's removeImage shrinks it, so every size()
     * read here reflects deletions already made.
     */
    private ArrayList<String> imagePaths;
    private ViewPager pager;

    private DisplayImageOptions imageOptions;
    private TextView titleText;
    private Button backButton;
    /**
     * Paths removed in this session, in deletion order; returned to the caller under the
     * IMAGE_DELETED extra.
     */
    private ArrayList<String> deletedImages;
    /**
     * Index of the page on screen, set from the intent and then by onPageSelected; the delete
     * action removes the path at this index.
     */
    private int currentPosition = -1;
    private ImageView deleteButton;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Kept as a field so the dialog's own button listeners can reach it to cancel it.
     */
    private DoubleButtonDialog deleteDialog;
    private Activity activity;
    private DisplayImageOptions placeholderOptions;
    /**
     * Shared by every page's image view; it reads the image path from the view's tag, which
     * instantiateItem sets.
     */
    private View.OnLongClickListener longClickListener;

    public BxGallery() {
        deletedImages = new ArrayList<String>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewpager);

        activity = this;
        Intent bundle = getIntent();
        imagePaths = bundle.getStringArrayListExtra("org.boxiao.IMAGES");
        // Defaults to the first image when no position extra is given.
        int pagerPosition = bundle.getIntExtra("org.boxiao.IMAGE_POSITION", 0);
        boolean isDisplayDelete = bundle.getBooleanExtra("org.boxiao.IMAGE_IS_DELETE", false);

        // Drops the loader's in-memory bitmap cache before the full-size pages load;
        // onPageSelected repeats this on every page change.
        imageLoader.clearMemoryCache();
        System.gc();

        // Options for the full image: cached on disk and in memory, rotated by EXIF data, scaled
        // exactly to the view and faded in over 300 ms.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Options for the preview image; an empty URI or a failed load shows the image_loading
        // drawable instead.
        placeholderOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.image_loading).showImageOnFail(R.drawable.image_loading).cacheOnDisk(true).cacheInMemory(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        backButton = (Button) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.gallery_title);
        currentPosition = pagerPosition;
        // Counting is 1-based for display, so a start position of 2 in a list of 10 reads "3 of
        // 10".
        titleText.setText((pagerPosition + 1) + " of " + imagePaths.size());

        deleteButton = (ImageView) findViewById(R.id.delete);
        // The delete button shows only when the caller asked for it; GONE also makes it take no
        // space in the layout.
        if (isDisplayDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ImagePagerAdapter(imagePaths);
        pager.setAdapter(pagerAdapter);
        // Must follow setAdapter, since the pager can only select an item its adapter provides.
        pager.setCurrentItem(pagerPosition);
        // From here on, page changes drive onPageSelected, which keeps the title and
        // currentPosition in step.
        pager.setOnPageChangeListener(this);

        initListeners();

        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The tag holds the page's path; a view without one shows no menu.
                if (view.getTag() != null) {
                    final String path = view.getTag().toString();
                    LogUtils.debug("longClickListener:", path);
                    AlertDialog.Builder builder = new AlertDialog.Builder(BxGallery.this);
                    builder.setItems(R.array.bxGalleryItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only the first menu entry does anything; any other choice just
                            // closes the dialog.
                            switch (i) {
                                case 0:
                                    if (path.startsWith("file://")) {
                                        //本地path
                                        CameraUtils.saveImageToGallery(path.substring("file://".length()));
                                    } else {
                                        // For a remote image, the file saved is the one at
                                        // fileRecvDir plus a name generated from the URL with a
                                        // ".jpeg" suffix.
                                        StringBuilder localePath = new StringBuilder();
                                        localePath.append(Constants.fileRecvDir).append(BXNonImageFileNameGenerator.generate(path, ".jpeg"));
                                        LogUtils.debug("save urlimage in loacle path:", localePath.toString());
                                        CameraUtils.saveImageToGallery(localePath.toString());
                                    }
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                } else {
                    LogUtils.debug("longClickListener:", "tag is null");
                }
                // Returning true consumes the long press, so the view does not also handle it as a
                // click.
                return true;
            }
        };
    }


    /**
     * Builds one page per path on demand and removes pages the pager discards; it reads and writes
     * the same list the activity uses.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> imagePaths;

        ImagePagerAdapter(ArrayList<String> images) {
            this.imagePaths = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // A null list yields an empty pager rather than an exception.
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Looks up the page's tag in the current list; a tag no longer found gives
            // POSITION_NONE, which makes the pager drop that page after notifyDataSetChanged,
            // while a found tag reports its new index, e.g. after deleting the second of [a, b, c]
            // the page tagged c reports 1.
            View view = ((View) object);
            int index = imagePaths.indexOf(view.getTag());
            if (index == -1) {
                index = POSITION_NONE;
            }
            return index;
        }

        /**
         * ArrayList.remove(Object) drops only the first equal entry, so a path listed twice keeps
         * one copy; the argument is returned unchanged.
         */
        public String removeImage(String tag) {
            imagePaths.remove(tag);
            return tag;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            ImageView preImageView = (ImageView) imageLayout.findViewById(R.id.preImage);
            String imageUri0 = imagePaths.get(position);
            // Only URLs beginning with "http" (https included, as it shares the prefix) get a
            // preview; other paths show the loading drawable until the full image covers it.
            if (imageUri0 != null && imageUri0.startsWith("http")) {
                String preUrl = BxStringUtil.toPreUrl(imageUri0);
                imageLoader.displayImage(preUrl, preImageView, placeholderOptions);
            } else {
                preImageView.setImageResource(R.drawable.image_loading);
            }
            // The path tag is what the long-click listener reads to know which image to save.
            imageView.setTag(imagePaths.get(position));

            imageView.setOnLongClickListener(longClickListener);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            // The spinner shows while loading and hides on failure or success; success also hides
            // the preview underneath.
            imageLoader.displayImage(imagePaths.get(position), imageView, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    // Every failure type except OUT_OF_MEMORY shows the same toast; all of them
                    // are logged with a short message.
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            //加载图片失败
                            Toast.makeText(BxGallery.this, getString(R.string.loadImageError), Toast.LENGTH_SHORT).show();
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            Toast.makeText(BxGallery.this, getString(R.string.loadImageError), Toast.LENGTH_SHORT).show();
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            Toast.makeText(BxGallery.this, getString(R.string.loadImageError), Toast.LENGTH_SHORT).show();
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            //加载图片失败
                            Toast.makeText(BxGallery.this, getString(R.string.loadImageError), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    LogUtils.debug("", message);
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                    preImageView.setVisibility(View.GONE);
                }
            });

            // The returned layout itself serves as the page key that isViewFromObject and
            // destroyItem receive.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own root view, which instantiateItem returns.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Keeps the title and the index used by the delete action in step with the visible page,
        // then drops the loader's memory cache as onCreate does at start.
        titleText.setText((arg0 + 1) + " of " + imagePaths.size());
        currentPosition = arg0;
        imageLoader.clearMemoryCache();
        System.gc();

    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result carries every path deleted so far, possibly an empty list, with
                // result code 200.
                Intent data = new Intent();
                data.putStringArrayListExtra("org.boxiao.IMAGE_DELETED",
                        deletedImages);
                setResult(200, data);
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two-button confirmation; the first listener only closes the dialog, the second
                // performs the deletion.
                deleteDialog = createDoubleBtnDialog(activity,
                        getString(R.string.is_delete_photo),
                        R.drawable.ic_launcher, new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                deleteDialog.cancel();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // With one image left there is nothing to show after deleting it,
                                // so the activity records it and returns the result at once.
                                if (imagePaths.size() == 1) {
                                    // when there is only one image, we finish
                                    // the activity
                                    deleteDialog.cancel();
                                    deletedImages.add(imagePaths.get(0));
                                    Intent data = new Intent();
                                    data.putStringArrayListExtra(
                                            "org.boxiao.IMAGE_DELETED",
                                            deletedImages);
                                    setResult(200, data);
                                    finish();
                                } else {
                                    // Removes the path on screen; the title then shows the same
                                    // 1-based position against the new count, e.g. deleting at
                                    // position 1 of 4 images reads "2 of 3".
                                    String imagePath = imagePaths.get(currentPosition);
                                    String removedPath = pagerAdapter.removeImage(imagePath);
                                    deletedImages.add(removedPath);
                                    titleText.setText((currentPosition + 1)
                                            + " of " + imagePaths.size());
                                    // Just update imageViewPager,don't recreate
                                    // it.
                                    pagerAdapter.notifyDataSetChanged();
                                    deleteDialog.cancel();
                                }
                            }
                        });
                deleteDialog.show();
            }
        });
    }

}
