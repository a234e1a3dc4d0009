/*
 * Keeps osmdroid from showing a tile that a provider returned with transparent parts: such a
 * drawable is stored per tile in mCandidatesList and the request moves on to the next provider. An
 * opaque result ends the request and drops the stored candidates. When no provider is left, the
 * candidates are stacked into one LayerDrawable and reported. A failure that comes after a
 * candidate takes the same path, so earlier partial tiles are not lost, and setTileProviders swaps
 * the provider set at run time.
 */
package de.zalrera.kartenwerftlib.map.osmdroidlib;

import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MapTileProviderArrayEx extends MapTileProviderArray {

	//Collected non-opaque candidate drawables per tile
    protected ConcurrentHashMap<MapTile, List<Drawable>> mCandidatesList = new ConcurrentHashMap<MapTile,List <Drawable>>();

    public MapTileProviderArrayEx(final ITileSource pTileSource,
                                  final IRegisterReceiver pRegisterReceiver) {
        this(pTileSource, pRegisterReceiver, new MapTileModuleProviderBase[0]);
    }

    public MapTileProviderArrayEx(final ITileSource pTileSource,
                                  final IRegisterReceiver pRegisterReceiver,
                                  final MapTileModuleProviderBase[] pTileProviderArray) {
        super(pTileSource, pRegisterReceiver, pTileProviderArray);
    }

    /**
     * Replaces the tile providers, when map files were installed or removed, and drops the tiles
     * loaded so far.
     */
    public void setTileProviders(final MapTileModuleProviderBase... pTileProviderArray) {
        // Old providers are detached and replaced under the lock on mTileProviderList; clearing
        // the cache afterwards keeps tiles drawn by removed providers from being shown again.
        synchronized (mTileProviderList) {
            for (final MapTileModuleProviderBase provider : mTileProviderList)
                provider.detach();
            mTileProviderList.clear();
            Collections.addAll(mTileProviderList, pTileProviderArray);
        }
        clearTileCache();
    }

    @Override
    public void mapTileRequestCompleted(final MapTileRequestState pState, final Drawable pDrawable) {
        // don't return maptiles that didn't load and are transparent
        // try another provider first
        if (pDrawable.getOpacity() != PixelFormat.OPAQUE) mapTileRequestCandidate(pState, pDrawable);
        else {
            synchronized (mCandidatesList) {
                if (mCandidatesList.containsKey(pState.getMapTile()))
                    mCandidatesList.remove(pState.getMapTile());
            }
            super.mapTileRequestCompleted(pState, pDrawable);
        }
    }

    /**
     * mapTileRequestFailed passes a null drawable only for a tile that already has candidates, so
     * the list lookups further down find an entry.
     */
    public void mapTileRequestCandidate(final MapTileRequestState aState, final Drawable aDrawable) {
        if (aDrawable != null) {
            List e = null;
            synchronized (mCandidatesList) {
                if (mCandidatesList.containsKey(aState.getMapTile()))
                    e = (List) mCandidatesList.get(aState.getMapTile());
                else e = new ArrayList();
                e.add(aDrawable);
                if (mCandidatesList.containsKey(aState.getMapTile()))
                    mCandidatesList.replace(aState.getMapTile(), e);
                else mCandidatesList.put(aState.getMapTile(), e);
            }
        }

        // While another provider is left, the request continues asynchronously and the tile is not
        // reported yet.
        final MapTileModuleProviderBase nextProvider = findNextAppropriateProvider(aState);
        if (nextProvider != null) {
            // lets give another provider a chance to provide this tile
            nextProvider.loadMapTileAsync(aState);
        }
        else {
            LayerDrawable finalAnswer;
            synchronized (mCandidatesList) {
                // Layers follow the order of arrival, and LayerDrawable draws index 0 first:
                // transparent results from provider A and then provider B give layers [A, B], with
                // B drawn over A.
                Drawable[] blend = new Drawable[((List) mCandidatesList.get(aState.getMapTile())).size()];
                blend = (Drawable[]) ((List) mCandidatesList.get(aState.getMapTile())).toArray(blend);
                finalAnswer = new LayerDrawable(blend);
                mCandidatesList.remove(aState.getMapTile());
            }
            super.mapTileRequestCompleted(aState, finalAnswer);
        }
    }

    @Override
    public void mapTileRequestFailed(final MapTileRequestState pState) {
        synchronized (mCandidatesList) {
            // After at least one candidate, a failure goes through mapTileRequestCandidate, which
            // tries the next provider or blends what was collected; without candidates the base
            // class handles the failure.
            if (mCandidatesList.containsKey(pState.getMapTile()))
                this.mapTileRequestCandidate(pState, null);
            else super.mapTileRequestFailed(pState);
        }
    }

    @Override
    public MapTileModuleProviderBase findNextAppropriateProvider(final MapTileRequestState pState) {
        MapTileModuleProviderBase nextProvider;
        // Takes providers from the request until one fits. Providers no longer registered are
        // skipped, and so are providers that need a data connection while data connections are
        // off. A null result means the request has run out of providers.
        do {
            nextProvider = pState.getNextProvider();
            if (nextProvider == null) return null;
            if (!getProviderExists(nextProvider)) continue;
            if (useDataConnection()) break;
            if (!nextProvider.getUsesDataConnection()) break;
        } while (true);

        return nextProvider;
    }
}
