/*
 * Holds fixed lookup tables for choosing how markers, tracks and routes are drawn. For each kind
 * of choice, a label array and one or more arrays of drawable resource IDs line up position by
 * position, so one index picks both the label and its images. The class has only static final
 * fields and no behaviour.
 */
package de.zalrera.kartenwerft.database.navpro;

import de.zalrera.kartenwerft.R;

public class SymbolType
{
	/**
	 * Single resource for the MOB marker, kept apart from the colored marker arrays, so it has no
	 * position in them and no off or on image here.
	 */
	public final static int MarkerMOBRes_TextView = R.drawable.marker_mob_for_textview;
	public final static String MarkerMOBText = "MOB";
	
	/**
	 * Seven marker choices, so the three resource arrays below must keep this length and order;
	 * for example, index 3 gives the label "Rot" together with marker_rot_off, marker_rot_on and
	 * marker_rot_for_textview.
	 */
	public final static String [] MarkerSymbolText = {
		"Standard", "Gelb", "Orange", "Rot", "Gr\u00fcn", "Blau", "Schwarz"
	};
	/**
	 * Each of the _off, _on and _TextView arrays follows the label order above, so adding a label
	 * means adding one entry in the same place in every array.
	 */
	public final static int [] MarkerSymbolRes_off = {
		R.drawable.marker_standard_off, R.drawable.marker_gelb_off, R.drawable.marker_orange_off, R.drawable.marker_rot_off, R.drawable.marker_gruen_off, R.drawable.marker_blau_off, R.drawable.marker_schwarz_off
	};
	public final static int [] MarkerSymbolRes_on = {
		R.drawable.marker_standard_on, R.drawable.marker_gelb_on, R.drawable.marker_orange_on, R.drawable.marker_rot_on, R.drawable.marker_gruen_on, R.drawable.marker_blau_on, R.drawable.marker_schwarz_on
	};
	public final static int [] MarkerSymbolRes_TextView = {
		R.drawable.marker_standard_for_textview, R.drawable.marker_gelb_for_textview, R.drawable.marker_orange_for_textview, R.drawable.marker_rot_for_textview, R.drawable.marker_gruen_for_textview, R.drawable.marker_blau_for_textview, R.drawable.marker_schwarz_for_textview
	};

	
	/**
	 * Three track symbol choices, lined up with the three resource arrays that follow.
	 */
	public final static String [] TrackSymbolText = {
		"Kreis", "Viereck", "Dreieck"
	};
	public final static int [] TrackSymbolRes_off = {
		R.drawable.tracksymbol_kreis_off, R.drawable.tracksymbol_viereck_off, R.drawable.tracksymbol_dreieck_off
	};
	public final static int [] TrackSymbolRes_on = {
		R.drawable.tracksymbol_kreis_on, R.drawable.tracksymbol_viereck_on, R.drawable.tracksymbol_dreieck_on
	};
	public final static int [] TrackSymbolRes_TextView = {
		R.drawable.tracksymbol_kreis_for_textview, R.drawable.tracksymbol_viereck_for_textview, R.drawable.tracksymbol_dreieck_for_textview
	};

	
	/**
	 * Track colors have only a label and a text-view image; their order Rot, Gruen, Blau, Schwarz
	 * differs from the route colors, so index 0 means red here but blue for a route.
	 */
	public final static String [] TrackColorText = {
		"Rot", "Gruen", "Blau", "Schwarz"
	};
	public final static int [] TrackColorRes_TextView = {
		R.drawable.color_red_for_textview, R.drawable.color_green_for_textview, R.drawable.color_blue_for_textview, R.drawable.color_schwarz_for_textview
	};

	
	/**
	 * Six line types in thin and bold pairs; for example, index 3 "Strich Strich Fett" maps to
	 * line_strichstrich_for_textview_strong in the array below.
	 */
	public final static String [] TrackLineTypeText = {
		"Linie", "Linie Fett", "Strich Strich", "Strich Strich Fett", "Strich Punkt Strich", "Strich Punkt Strich Fett"
	};		
	public final static int [] TrackLineTypeRes_TextView = {
		R.drawable.line_strich_for_textview, R.drawable.line_strich_for_textview_strong,
		R.drawable.line_strichstrich_for_textview, R.drawable.line_strichstrich_for_textview_strong,
		R.drawable.line_strichpunktstrich_for_textview, R.drawable.line_strichpunktstrich_for_textview_strong
	};

	
	/**
	 * Route colors start with Blau, and the off, on and text-view arrays below follow this order,
	 * so a track color index cannot be reused here unchanged.
	 */
	public final static String [] RouteColorText = {
		"Blau", "Rot", "Gruen", "Schwarz"
	};		
	public final static int [] RouteColorRes_off = {
		R.drawable.color_blue_off, R.drawable.color_red_off, R.drawable.color_green_off, R.drawable.color_schwarz_off
	};
	public final static int [] RouteColorRes_on = {
		R.drawable.color_blue_on, R.drawable.color_red_on, R.drawable.color_green_on, R.drawable.color_schwarz_on
	};
	public final static int [] RouteColorRes_TextView = {
		R.drawable.color_blue_for_textview, R.drawable.color_red_for_textview, R.drawable.color_green_for_textview, R.drawable.color_schwarz_for_textview
	};

	
	/**
	 * Route line types put "Strich Strich" first, while track line types start with "Linie", so
	 * index 0 selects a different style for routes than for tracks.
	 */
	public final static String [] RouteLineTypeText = {
		"Strich Strich", "Strich Strich Fett", "Linie", "Linie Fett", "Strich Punkt Strich", "Strich Punkt Strich Fett"
	};		
	public final static int [] RouteLineTypeRes_off = {
		R.drawable.line_strichstrich_off, R.drawable.line_strichstrich_off_strong,
		R.drawable.line_strich_off, R.drawable.line_strich_off_strong,
		R.drawable.line_strichpunktstrich_off, R.drawable.line_strichpunktstrich_off_strong
	};
	public final static int [] RouteLineTypeRes_on = {
		R.drawable.line_strichstrich_on, R.drawable.line_strichstrich_on_strong,
		R.drawable.line_strich_on, R.drawable.line_strich_on_strong,
		R.drawable.line_strichpunktstrich_on, R.drawable.line_strichpunktstrich_on_strong
	};
	/**
	 * Must match RouteLineTypeText: index 2 "Linie" gives line_strich_for_textview, the same image
	 * that track line type index 0 uses.
	 */
	public final static int [] RouteLineTypeRes_TextView = {
		R.drawable.line_strichstrich_for_textview, R.drawable.line_strichstrich_for_textview_strong,
		R.drawable.line_strich_for_textview, R.drawable.line_strich_for_textview_strong,
		R.drawable.line_strichpunktstrich_for_textview, R.drawable.line_strichpunktstrich_for_textview_strong
	};
}
