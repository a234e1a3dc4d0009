/*
 * Reads map tiles from archive files, either the ones passed in or those found in the osmdroid
 * directory, and serves them on osmdroid's file-storage worker threads. TileLoader.loadTile first
 * asks the archives for the exact tile. If none has it, it looks for an ancestor tile up to six
 * zoom levels lower, then crops the ancestor's matching part and scales it to 256 pixels. The tile
 * source sits in an AtomicReference, so loader threads read the current one without locking, while
 * archive lookups are serialized by getInputStream's lock on the provider. Without explicit
 * archives, mounting or unmounting storage triggers a rescan.
 */
package de.zalrera.kartenwerftlib.map.osmdroidlib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.zalrera.kartenwerft.MyApplication;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapTileScaledFileArchiveProvider extends MapTileFileStorageProviderBase {
    private static final String TAG = "MapTileScaledFileArchiveProvider";
    private static final Logger logger = LoggerFactory.getLogger(MapTileScaledFileArchiveProvider.class);
    private final ArrayList<IArchiveFile> mArchiveFiles = new ArrayList<>();
    private final AtomicReference<ITileSource> mTileSource = new AtomicReference<>();
    /**
     * True when the archives came from the constructor; media events then never rescan the
     * directory.
     */
    private final boolean mSpecificArchivesProvided;

    public MapTileScaledFileArchiveProvider(final IRegisterReceiver pRegisterReceiver,
                                            final ITileSource pTileSource, final IArchiveFile[] pArchiveFiles) {
        super(pRegisterReceiver, 8, 40);

        this.setTileSource(pTileSource);

        // without given archives, search the osmdroid directory for them
        if (pArchiveFiles == null) {
            mSpecificArchivesProvided = false;
            findArchiveFiles();
        } else {
            mSpecificArchivesProvided = true;
            // The archives are copied in reverse order, so the last one in pArchiveFiles is
            // searched first: given [a, b], a tile present in both is read from b.
            for (int i = pArchiveFiles.length - 1; i >= 0; i--) {
                final IArchiveFile archiveFile = pArchiveFiles[i];
                mArchiveFiles.add(archiveFile);
            }
        }
    }

    public MapTileScaledFileArchiveProvider(final IRegisterReceiver pRegisterReceiver,
                                            final ITileSource pTileSource) {
        this(pRegisterReceiver, pTileSource, null);
    }

    @Override
    public int getMinimumZoomLevel() {
        final ITileSource tileSource = mTileSource.get();
        // Without a tile source the range falls back to 0 here and to 22 in getMaximumZoomLevel.
        return tileSource != null ? tileSource.getMinimumZoomLevel() : 0;
    }

    @Override
    public int getMaximumZoomLevel() {
        final ITileSource tileSource = mTileSource.get();
        return tileSource != null ? tileSource.getMaximumZoomLevel() : 22;
    }

    @Override
    protected void onMediaMounted() {
        if (!mSpecificArchivesProvided)
            findArchiveFiles();
    }

    @Override
    protected void onMediaUnmounted() {
        if (!mSpecificArchivesProvided)
            findArchiveFiles();
    }

    @Override
    public void setTileSource(final ITileSource tileSource) {
        mTileSource.set(tileSource);
    }

    @Override
    public void detach() {
        // Drops every archive, so lookups through getInputStream find nothing once the provider is
        // detached.
        while (!mArchiveFiles.isEmpty()) {
            mArchiveFiles.remove(0);
        }
        super.detach();
    }


    private void findArchiveFiles() {
        // The list is cleared first. With no SD card, or when listFiles gives null, the provider
        // ends up with no archives. Files for which ArchiveFileFactory returns no archive are
        // skipped.
        mArchiveFiles.clear();
        if (!getSdCardAvailable())
            return;
        final File[] files = OSMDROID_PATH.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            final IArchiveFile archiveFile = ArchiveFileFactory.getArchiveFile(files[i]);
            if (archiveFile != null) {
                mArchiveFiles.add(archiveFile);

            }
        }
    }

    /**
     * Returns the first stream that any archive yields for the tile, in list order, or null. The
     * method is synchronized on the provider, so lookups never overlap; the caller closes the
     * stream.
     */
    private synchronized InputStream getInputStream(final MapTile pTile,
                                                    ITileSource pTileSource) {
        for (IArchiveFile file : mArchiveFiles) {
            InputStream tileStream = file.getInputStream(pTileSource, pTile);
            if (tileStream != null) {
                return tileStream;
            }

        }

        return null;
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader();
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    @Override
    protected String getName() {
        return "File Archive Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "filearchive";
    }

    protected class TileLoader extends MapTileModuleProviderBase.TileLoader {
        /**
         * Edge length in pixels of the produced tile; resize scales every crop to this size.
         */
        final int mTileSizePixels = 256;

        protected TileLoader() {

        }

        @Override
        public Drawable loadTile(final MapTileRequestState pState) {
            // The source is read once, so a concurrent setTileSource cannot change it in the
            // middle of one load.
            ITileSource tileSource = mTileSource.get();
            if (tileSource == null) {
                return null;
            }

            final MapTile pTile = pState.getMapTile();

            if (!getSdCardAvailable()) {
                Log.d(TAG, "No sdcard - do nothing for tile: " + pTile);
                return null;
            }

            InputStream inputStream = null;

            try {
                inputStream = getInputStream(pTile, tileSource);
                if (inputStream != null) {

                    Log.d(TAG, "Use tile from archive: " + pTile);
                    // The finally block closes the stream only after the drawable has been decoded
                    // from it.
                    final Drawable drawable = tileSource.getDrawable(inputStream);
                    return drawable;
                }

                // Each step halves the coordinates once more. A tile at zoom 12, x 645, y 402 is
                // looked for at zoom 11 (322, 201), then at zoom 10 (161, 100), and so on down to
                // zoom 6 (10, 6).
                int i = pTile.getZoomLevel();
                int z = 1;
                // check up to 6 lower zoom levels for a tile to scale up
                while (z < 7) {
                    int x = (int) ((double) pTile.getX() / Math.pow(2, z));
                    double d = pTile.getY() / Math.pow(2, z);
                    int y = (int) d;
                    MapTile xyTile = new MapTile(i - z, x, y);

                    // check for tiles that we can scale
                    inputStream = getInputStream(xyTile, tileSource);
                    if (inputStream != null) {
                        Drawable drawable = tileSource.getDrawable(inputStream);
                        // z tells resize how many levels lie in between, which sets how small a
                        // piece of the ancestor to crop. The first ancestor found wins, so closer
                        // levels are preferred.
                        return resize(drawable, pTile.getX(), pTile.getY(), z);
                    }
                    Log.d(TAG, "Tile doesn't exist and I couldn't find a tile to scale: " + pTile);

                    z++;
                }
                return null;
            } catch (final Throwable e) {
                Log.e(TAG, "Error loading tile", e);
            } finally {
                if (inputStream != null) {
                    StreamUtils.closeStream(inputStream);
                }
            }
            return null;
        }

        /**
         * Crops this tile's part of the ancestor, 1/2^pZ of its edge, and scales it up by 2^pZ.
         * With pZ=2, x 645 % 4 = 1 and y 402 % 4 = 2 crop 64x64 at (64, 128) and scale it to
         * 256x256. The image must be a BitmapDrawable.
         */
        private Drawable resize(Drawable image, int pX, int pY, int pZ) {
            int i = (int) Math.pow(2, pZ);
            Bitmap b = ((BitmapDrawable) image).getBitmap();
            int part = b.getWidth() / i;
            Bitmap cell = Bitmap.createBitmap(b, (pX % i) * part, (pY % i) * part, part, part);
            Bitmap bbb = Bitmap.createScaledBitmap(cell, mTileSizePixels, mTileSizePixels, false);
            // The application-wide resources give the new drawable the screen's density.
            return new BitmapDrawable(MyApplication.getAppContext().getResources(), bbb);
        }

        public Drawable getResizedBitmap(Drawable image, int pX, int pY, int pZ) {

            Bitmap bm = ((BitmapDrawable) image).getBitmap();

            int tileDivX = pX % (pZ * 2);
            int tileDivY = pY % (pZ * 2);
            tileDivX = tileDivX == 0 ? 0 : tileDivX * mTileSizePixels;
            tileDivY = tileDivY == 0 ? 0 : tileDivY * mTileSizePixels;

            float scaleWidth = (pZ * 2);
            float scaleHeight = (pZ * 2);

            // CREATE A MATRIX FOR THE MANIPULATION

            Matrix matrix = new Matrix();

            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidth, scaleHeight);

            // "RECREATE" THE NEW BITMAP
            float width = mTileSizePixels / (scaleWidth);
            float height = mTileSizePixels / (scaleHeight);
            Bitmap resizedBitmap = Bitmap.createBitmap(bm, tileDivX, tileDivY, (int) width, (int) height,
                    matrix, false);
            return new BitmapDrawable(MyApplication.getAppContext().getResources(), resizedBitmap);
        }
    }
}
