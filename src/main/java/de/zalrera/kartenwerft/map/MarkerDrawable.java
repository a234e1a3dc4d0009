/*
 * Holds the map's marker and route-point images as static Drawables, loaded from the app's
 * resources the first time the class is used. The static field initialisers run first, in textual
 * order. They allocate the arrays and load the single images. The static block then fills every
 * array slot and sets its bounds from an intrinsic size. All of this needs
 * MyApplication.getAppContext() to return a usable context at that moment. Every reader gets the
 * same Drawable objects, so state changed on one, such as its bounds, is seen wherever it is
 * drawn.
 */
package de.zalrera.kartenwerft.map;

import android.graphics.drawable.Drawable;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;

/**
 * Every member is static. The array references are final, but their slots are not, so any code can
 * replace an entry.
 */
public class MarkerDrawable {

	// marker colours by index: 0 standard, 1 yellow, 2 orange, 3 red, 4 green, 5 blue, 6 black
	public final static Drawable [] marker = new Drawable[7];
	/**
	 * Info-state markers use the same colour indexing as marker, so slot i of each seven-slot
	 * array is one colour.
	 */
	public final static Drawable [] markerInfo = new Drawable[7];
	/**
	 * Edit-state markers take each slot's bounds from marker at the same index, not from their own
	 * image.
	 */
	public final static Drawable [] markerEdit = new Drawable[7];
	/**
	 * Active-waypoint markers use the same colour indexing and are sized to their own image. Valid
	 * indices are 0 to 6; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public final static Drawable [] markerActivWayPoint = new Drawable[7];
	// route point colours by index: 0 blue, 1 red, 2 green, 3 standard
	public final static Drawable [] routeWayPoint_info = new Drawable[4];
	/**
	 * Selected route points follow the same colour order as routeWayPoint_info, with valid indices
	 * 0 to 3.
	 */
	public final static Drawable [] routeWayPoint_selected = new Drawable[4];
	/**
	 * This class sets no bounds on the single images loaded from here down, unlike the array
	 * entries filled in the static block.
	 */
	public final static Drawable marker_mob = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_mob);
	public final static Drawable marker_mob_Info = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_mob_info);
	public final static Drawable marker_mob_Edit = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_mob_edit);
	public final static Drawable marker_mob_NextWayPoint = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_mob_aktiv);
	public final static Drawable meas_centerpoint = MyApplication.getAppContext().getResources().getDrawable(R.drawable.meas_center);
	public final static Drawable meas_brgpoint = MyApplication.getAppContext().getResources().getDrawable(R.drawable.meas_brg);
	/**
	 * routepoint_info and routepoint_selected load the same resources as routeWayPoint_info[3] and
	 * routeWayPoint_selected[3], but through separate getDrawable calls. Only the array entries
	 * get bounds set below.
	 */
	public final static Drawable routepoint_info = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_info);
	public final static Drawable routepoint_selected = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_selected);
	public final static Drawable routepoint_edit = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_edit);
	public final static Drawable routepoint_activ = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_activ);

	
    static {

    	// The arrays are already allocated when this runs, because the static field initialisers
    	// above execute before this block.
    	routeWayPoint_info[0] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_info_blue);
    	// These bounds draw the image at its natural size with its top-left corner at the origin.
    	// An image 24 by 36 pixels gets the rectangle 0,0,24,36, so placing it at a map point
    	// means moving the canvas or the bounds.
    	routeWayPoint_info[0].setBounds(0, 0, routeWayPoint_info[0].getIntrinsicWidth(), routeWayPoint_info[0].getIntrinsicHeight());
    	
    	routeWayPoint_selected[0] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_selected_blue);
    	routeWayPoint_selected[0].setBounds(0, 0, routeWayPoint_selected[0].getIntrinsicWidth(), routeWayPoint_selected[0].getIntrinsicHeight());
    	
    	// Index 1 is red. Both its info and selected images are sized independently, each to its
    	// own intrinsic size.
    	routeWayPoint_info[1] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_info_red);
    	routeWayPoint_info[1].setBounds(0, 0, routeWayPoint_info[1].getIntrinsicWidth(), routeWayPoint_info[1].getIntrinsicHeight());
    	
    	routeWayPoint_selected[1] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_selected_red);
    	routeWayPoint_selected[1].setBounds(0, 0, routeWayPoint_selected[1].getIntrinsicWidth(), routeWayPoint_selected[1].getIntrinsicHeight());
    	
    	// Index 2 is green, loaded and sized the same way as the two colours above.
    	routeWayPoint_info[2] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_info_green);
    	routeWayPoint_info[2].setBounds(0, 0, routeWayPoint_info[2].getIntrinsicWidth(), routeWayPoint_info[2].getIntrinsicHeight());
    	
    	routeWayPoint_selected[2] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_selected_green);
    	routeWayPoint_selected[2].setBounds(0, 0, routeWayPoint_selected[2].getIntrinsicWidth(), routeWayPoint_selected[2].getIntrinsicHeight());
    	
    	// Index 3 uses the plain route-point images rather than a coloured variant.
    	routeWayPoint_info[3] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_info);
    	routeWayPoint_info[3].setBounds(0, 0, routeWayPoint_info[3].getIntrinsicWidth(), routeWayPoint_info[3].getIntrinsicHeight());
    	
    	routeWayPoint_selected[3] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.routepoint_selected);
    	routeWayPoint_selected[3].setBounds(0, 0, routeWayPoint_selected[3].getIntrinsicWidth(), routeWayPoint_selected[3].getIntrinsicHeight());
    	
    	// edit markers take the bounds of the plain marker of the same colour
    	marker[0] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_standard);
        // marker[0] must be loaded and sized before markerEdit[0] below, because the edit marker
        // reads its width and height. Reversing the two would throw a NullPointerException.
        marker[0].setBounds(0, 0, marker[0].getIntrinsicWidth(), marker[0].getIntrinsicHeight());
        
        markerActivWayPoint[0] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_standard_active);
        markerActivWayPoint[0].setBounds(0, 0, markerActivWayPoint[0].getIntrinsicWidth(), markerActivWayPoint[0].getIntrinsicHeight());
        
        markerInfo[0] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_standard_info);
        markerInfo[0].setBounds(0, 0, markerInfo[0].getIntrinsicWidth(), markerInfo[0].getIntrinsicHeight());
        
        markerEdit[0] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_standard_edit);    	
        // The edit image is scaled to the plain marker's size. If marker_standard is 30 by 45 and
        // marker_standard_edit is 40 by 60, the edit image is drawn into 0,0,30,45.
        markerEdit[0].setBounds(0, 0, marker[0].getIntrinsicWidth(), marker[0].getIntrinsicHeight());
        
        marker[1] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_gelb);
        marker[1].setBounds(0, 0, marker[1].getIntrinsicWidth(), marker[1].getIntrinsicHeight());
        
        markerActivWayPoint[1] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_gelb_aktiv);
        markerActivWayPoint[1].setBounds(0, 0, markerActivWayPoint[1].getIntrinsicWidth(), markerActivWayPoint[1].getIntrinsicHeight());
        
        markerInfo[1] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_gelb_info);
        markerInfo[1].setBounds(0, 0, markerInfo[1].getIntrinsicWidth(), markerInfo[1].getIntrinsicHeight());
        
        markerEdit[1] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_gelb_edit);    	
        // Like every edit slot, this reads marker[1], which is set a few lines above.
        markerEdit[1].setBounds(0, 0, marker[1].getIntrinsicWidth(), marker[1].getIntrinsicHeight());
        
        
        marker[2] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_orange);
        marker[2].setBounds(0, 0, marker[2].getIntrinsicWidth(), marker[2].getIntrinsicHeight());
        
        markerActivWayPoint[2] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_orange_aktiv);
        markerActivWayPoint[2].setBounds(0, 0, markerActivWayPoint[2].getIntrinsicWidth(), markerActivWayPoint[2].getIntrinsicHeight());
        
        markerInfo[2] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_orange_info);
        markerInfo[2].setBounds(0, 0, markerInfo[2].getIntrinsicWidth(), markerInfo[2].getIntrinsicHeight());
        
        markerEdit[2] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_orange_edit);    	
        // The orange edit marker is sized to marker[2].
        markerEdit[2].setBounds(0, 0, marker[2].getIntrinsicWidth(), marker[2].getIntrinsicHeight());
        
        
		// Index 3 is red and follows the same four-step order: plain, active, info, then edit.
		marker[3] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_rot);
        marker[3].setBounds(0, 0, marker[3].getIntrinsicWidth(), marker[3].getIntrinsicHeight());

        markerActivWayPoint[3] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_rot_aktiv);
        markerActivWayPoint[3].setBounds(0, 0, markerActivWayPoint[3].getIntrinsicWidth(), markerActivWayPoint[3].getIntrinsicHeight());
        
        markerInfo[3] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_rot_info);
        markerInfo[3].setBounds(0, 0, markerInfo[3].getIntrinsicWidth(), markerInfo[3].getIntrinsicHeight());

        markerEdit[3] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_rot_edit);    	
        // Sized from marker[3], so the red edit image keeps the plain red marker's footprint.
        markerEdit[3].setBounds(0, 0, marker[3].getIntrinsicWidth(), marker[3].getIntrinsicHeight());
        

        marker[4] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_gruen);
        marker[4].setBounds(0, 0, marker[4].getIntrinsicWidth(), marker[4].getIntrinsicHeight());
        
        markerActivWayPoint[4] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_gruen_aktiv);
        markerActivWayPoint[4].setBounds(0, 0, markerActivWayPoint[4].getIntrinsicWidth(), markerActivWayPoint[4].getIntrinsicHeight());
        
        markerInfo[4] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_gruen_info);
        markerInfo[4].setBounds(0, 0, markerInfo[4].getIntrinsicWidth(), markerInfo[4].getIntrinsicHeight());

        markerEdit[4] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_gruen_edit);    	
        // Sized from marker[4], the green plain marker.
        markerEdit[4].setBounds(0, 0, marker[4].getIntrinsicWidth(), marker[4].getIntrinsicHeight());
        

        marker[5] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_blau);
        marker[5].setBounds(0, 0, marker[5].getIntrinsicWidth(), marker[5].getIntrinsicHeight());
        
        markerActivWayPoint[5] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_blau_aktiv);
        markerActivWayPoint[5].setBounds(0, 0, markerActivWayPoint[5].getIntrinsicWidth(), markerActivWayPoint[5].getIntrinsicHeight());
        
        markerInfo[5] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_blau_info);
        markerInfo[5].setBounds(0, 0, markerInfo[5].getIntrinsicWidth(), markerInfo[5].getIntrinsicHeight());
        
        markerEdit[5] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_blau_edit);    	
        // Sized from marker[5], the blue plain marker.
        markerEdit[5].setBounds(0, 0, marker[5].getIntrinsicWidth(), marker[5].getIntrinsicHeight());
        

        // Index 6, black, is the last slot. A new colour needs all four seven-slot arrays enlarged
        // first, since index 7 would throw ArrayIndexOutOfBoundsException.
        marker[6] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_schwarz);
        marker[6].setBounds(0, 0, marker[6].getIntrinsicWidth(), marker[6].getIntrinsicHeight());
        
        markerActivWayPoint[6] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_schwarz_aktiv);
        markerActivWayPoint[6].setBounds(0, 0, markerActivWayPoint[6].getIntrinsicWidth(), markerActivWayPoint[6].getIntrinsicHeight());
        
        markerInfo[6] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_schwarz_info);
        markerInfo[6].setBounds(0, 0, markerInfo[6].getIntrinsicWidth(), markerInfo[6].getIntrinsicHeight());
        
        markerEdit[6] = MyApplication.getAppContext().getResources().getDrawable(R.drawable.marker_schwarz_edit);    	
        // After this line every slot of all six arrays holds a Drawable with bounds set. The
        // single images declared as fields keep whatever bounds they were loaded with.
        markerEdit[6].setBounds(0, 0, marker[6].getIntrinsicWidth(), marker[6].getIntrinsicHeight());
        
        
        
        
    }

}
