/*
 * Shows images from URLs in ImageViews using two caches: an in-memory map keyed by URL and files
 * in the app's image directory named by the URL's hashCode. DisplayImage either sets a cached
 * bitmap at once or pushes a request onto a stack, which a single background thread pops
 * newest-first. That thread reads the file or downloads it, decodes it scaled to the view, caches
 * it and, if the view's tag still equals the URL, posts a BitmapDisplayer to the UI thread, which
 * sets the image and reports to the ImageLoaderInterface. The stack is also the lock and
 * wait/notify monitor shared by both threads.
 */
package com.norrozo.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.TintContextWrapper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.meex.duplicatecontacts.deletemultiplecontacts.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageLoaderLatest {

    /**
     * Synchronized because the UI thread and the loader thread both read and write it; entries may
     * hold null for URLs that failed to load.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private File cacheDir;
    /**
     * Shown while an image is loading and when loading fails.
     */
    private int stubResourceId = R.color.transparent;
    private ImageLoaderInterface imageLoaderInterface;
    public Bitmap bImage, img;
    private ApplicationData appData;
    public ArrayList<Bitmap> bigImage = new ArrayList<Bitmap>();

    public int getStubResourceId() {
        return stubResourceId;
    }

    public void setStubResourceId(int stubResourceId) {
        this.stubResourceId = R.color.transparent;
    }

    PhotosQueue photosQueue = new PhotosQueue();

    /**
     * Field initializers run before this body, so photoLoaderThread already exists and its
     * priority can be set before queuePhoto first starts it.
     */
    public ImageLoaderLatest(Context context, ImageLoaderInterface anImageLoader) {
        appData = ApplicationData.getSharedInstance();
        imageLoaderInterface = anImageLoader;
        // Make background thread low priority, to avoid affecting UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        // Find the dir to save cached images
        cacheDir = appData.getImageDirectory();
        if (cacheDir != null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        if (cacheDir != null) {
            AppDebugLog.println("cacheDir in ImageLoader : " + cacheDir.getAbsolutePath());
        }
    }

    /**
     * The caller must set the view's tag to this URL, because the loader only shows the result if
     * the tag still matches. The stub is set first so a reused view does not keep showing its old
     * bitmap. A URL cached with a null bitmap counts as a hit and leaves the view empty.
     */
    public void DisplayImage(String url, boolean flag, ImageView imageView, ProgressBar progressBar) {
        imageView.setImageResource(stubResourceId);
        if (cache.containsKey(url))
            imageView.setImageBitmap(cache.get(url));
        else if (url != null && url.length() > 0)
            queuePhoto(url, imageView, progressBar);
        else
            imageView.setImageBitmap(null);
    }

    /**
     * Checks memory, then the disk file, and never downloads; returns null when neither has the
     * image. A disk hit is decoded for this view's size and put in the memory cache.
     */
    public Bitmap getCachedImage(ImageView imgView, String url) {
        Bitmap image = null;
        if (url != null) {
            image = cache.get(url);
            if (image == null) {
                // The file name is the URL's hash as decimal text, so a hashCode of -12345 gives
                // the file "-12345".
                String filename = String.valueOf(url.hashCode());
                File f = new File(cacheDir, filename);

                // Is the bitmap in our cache?
                if (f.exists()) {
                    image = decodeFile(imgView, f);
                    addToLocalCache(url, image);
                }
            }
        }
        return image;
    }

    /**
     * Runs on the loader thread and blocks while it downloads.
     */
    private Bitmap getBitmap(ImageView imgView, String url) {
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);

        // Is the bitmap in our cache?
        Bitmap bitmap = decodeFile(imgView, f);

        // decodeFile returns null both for a missing file and for one that will not decode, and
        // either case leads to a fresh download.
        if (bitmap != null)
            return bitmap;

        // Nope, have to download it
        try {
            // Both streams are closed before decoding, so the whole file is flushed to disk first.
            try (InputStream is = new URL(url).openStream(); OutputStream os = new FileOutputStream(f)) {
                CopyStream(is, os);
            }
            bitmap = decodeFile(imgView, f);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A partly written file would otherwise be decoded as if it were whole.
            f.delete();
            // The loader caches this null, so DisplayImage will not try this URL again until the
            // cache is cleared.
            return null;
        }
    }

    /**
     * Copies in 1024-byte chunks until end of stream. Any exception ends the copy and is passed on,
     * and neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] bytes = new byte[1024];
            while (true) {
                int count = is.read(bytes, 0, 1024);
                if (count == -1)
                    return;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Decodes in two passes: first only the image size, then the pixels, with a sample size from
     * ApplicationData when the view has a size. A view not yet laid out reports width 0, so it
     * keeps sampleSize 1 and decodes at full size. Any IOException, including a missing file,
     * leaves the result null.
     */
    private Bitmap decodeFile(ImageView imgView, File f) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass reads only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            final int imageWidth = options.outWidth;
            final int imageHeight = options.outHeight;
            final int width = imgView.getWidth();
            final int height = imgView.getHeight();
            AppDebugLog.println("Bitmap In decodeFile : " + imageWidth + " : " + imageHeight);
            AppDebugLog.println("Image In decodeFile : " + width + " : " + height);
            // Calculate inSampleSize
            int sampleSize = 1;
            if (width > 0 && height > 0)
                sampleSize = appData.calculateSampleSize(imageWidth, imageHeight, width, height);

            AppDebugLog.println("sampleSize In decodeFile : " + sampleSize);

            // New options clear inJustDecodeBounds, and the file is reopened because the first
            // stream was already read.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            stream = new FileInputStream(f);
            bmp = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (IOException e) {
        }
        return bmp;
    }

    //Queue for Photos to Download
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
        public ProgressBar progress;

        public PhotoToLoad(String u, ImageView i, ProgressBar pInfo) {
            url = u;
            imageView = i;
            progress = pInfo;
        }
    }

    //Queue for Photos
    class PhotosQueue {
        /**
         * A Stack, so the most recently requested image is loaded first, which suits views being
         * reused as a list scrolls.
         */
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        //removes all instances of this imageView
        public void Clean(ImageView view) {
            synchronized (photosToLoad) {
                // j only moves on when nothing is removed, because remove shifts the later entries
                // down into slot j.
                for (int j = 0; j < photosToLoad.size(); ) {
                    if (photosToLoad.get(j).imageView == view)
                        photosToLoad.remove(j);
                    else
                        ++j;
                }
            }
        }
    }

    //Downloader Thread
    class PhotosLoader extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    // Thread waits until there are images to load
                    synchronized (photosQueue.photosToLoad) {
                        // The size is checked under the same lock that queuePhoto holds while it
                        // pushes and notifies, so a request cannot arrive unseen between the check
                        // and the wait.
                        if (photosQueue.photosToLoad.size() == 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }
                    PhotoToLoad photoToLoad = null;
                    synchronized (photosQueue.photosToLoad) {
                        // The stack is checked again because clearQueue may empty it between the
                        // two locked blocks.
                        if (photosQueue.photosToLoad.size() != 0)
                            photoToLoad = photosQueue.photosToLoad.pop();
                    }
                    if (photoToLoad != null) {
                        Bitmap bmp = getBitmap(photoToLoad.imageView, photoToLoad.url);

                        addToLocalCache(photoToLoad.url, bmp);
                        // If the view was reused for another URL in the meantime, its tag no
                        // longer matches and the stale bitmap is not shown.
                        if (photoToLoad.url.equals(photoToLoad.imageView.getTag())) {
                            try {
                                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.url, photoToLoad.progress);
                                // The view's context is an AppCompatActivity, or a
                                // TintContextWrapper around one.
                                Context context = photoToLoad.imageView.getContext();
                                // Any other kind of context makes this cast throw, and the catch
                                // below then drops the display.
                                AppCompatActivity activity = (AppCompatActivity) (context instanceof TintContextWrapper ? ((TintContextWrapper) context).getBaseContext() : context);
                                activity.runOnUiThread(bd);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The loop ends on an interrupt, either here or as an InterruptedException
                    // thrown by wait. After that it never restarts, since queuePhoto starts the
                    // thread only from state NEW.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    PhotosLoader photoLoaderThread = new PhotosLoader();

    /**
     * Older requests for the same view are removed first, so only its latest URL is loaded.
     */
    private void queuePhoto(String url, ImageView imageView, ProgressBar pInfo) {
        //This ImageView might have been used for other images, so we clear
        //the queue of old tasks before starting.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView, pInfo);
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.push(p);
            // Wakes the loader if it is waiting on an empty stack.
            photosQueue.photosToLoad.notifyAll();
        }

        //start thread if it's not started yet
        if (photoLoaderThread.getState() == Thread.State.NEW) {
            photoLoaderThread.start();
        }
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        String imgUrl;
        ProgressBar progress;

        public BitmapDisplayer(Bitmap bmp, ImageView i, String imgUrl, ProgressBar pInfo) {
            bitmap = bmp;
            imageView = i;
            this.imgUrl = imgUrl;
            progress = pInfo;
        }

        @Override
        public void run() {
            // Runs on the UI thread; the callback receives a null bitmap when loading failed.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stubResourceId);
            imageLoaderInterface.imageDownloaded(imageView, imgUrl, bitmap, progress);

        }
    }

    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    /**
     * Drops pending requests only; an image the loader is already fetching still finishes and is
     * shown.
     */
    public void clearQueue() {
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.clear();
        }
    }

    private void addToLocalCache(String imageURL, Bitmap bitmap) {
        // Not least-recently-used: the check runs before put, so the map grows to 51 entries, and
        // the next add empties it and leaves just the new entry.
        if (cache.size() > 50) {
            cache.clear();
        }
        cache.put(imageURL, bitmap);
    }

    /**
     * Empties the memory cache and deletes every file in the image directory; the loader thread
     * and queue are untouched.
     */
    public void clearCache() {
        cache.clear();
        File[] files = cacheDir != null ? cacheDir.listFiles() : null;
        if (files != null)
            for (File f : files)
                f.delete();
    }

}
