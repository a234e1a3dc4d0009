/*
 * Fills one list row per river-section notice with its title, waterway and kilometre, free-text
 * remarks and a set of restriction and information blocks. getView takes the record at the
 * requested position, inflates the row layout or reuses a recycled one, and hands each field to a
 * RevierHinweisHolder setter. Each setter finds its views on first use, caches them in the holder,
 * then either shows the block with the new text or hides it. Because rows are recycled, every
 * setter sets visibility in both branches so a hidden block from a previous record cannot leak
 * into the next one.
 */
package de.zalrera.kartenwerft.dlg;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.R;
import de.zalrera.kartenwerft.database.revierinfo.RevierHinweisTbl;

/**
 * Array-backed adapter whose rows all use the list_row_revierhinweis_allgemein layout.
 */
public class RevierHinweiseAllgemeinAdapter extends ArrayAdapter<RevierHinweisTbl> {
	/**
	 * Used in getView to obtain a LayoutInflater, so it must be an Activity.
	 */
	Context _context;
	/**
	 * Same array handed to the superclass; getView indexes it directly by position instead of
	 * calling getItem.
	 */
	RevierHinweisTbl[]  revierHinweise;
	
	/**
	 * The context must be an Activity, because getView casts it to one and would throw
	 * ClassCastException otherwise.
	 */
	public RevierHinweiseAllgemeinAdapter(Context context, RevierHinweisTbl[] values) {
		super(context, R.layout.list_row_revierhinweis_allgemein, values);
		_context = context;
		revierHinweise = values;
	}

	/**
	 * Builds or refreshes a row: the view is created once per recycled slot, and all fields are
	 * rewritten on every call so nothing from the previously shown record remains visible.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position comes from the list and is expected to be within the array bounds.
		RevierHinweisTbl row = revierHinweise[position];
		View rowView = convertView;
		RevierHinweisHolder holder;

		// No recycled view is available, so inflate a new row and attach a fresh holder as its tag
		// for later reuse.
		if (rowView == null) {
			// Inflating with attachToRoot false lets the list attach the row itself, while parent
			// still supplies the layout parameters.
			LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_row_revierhinweis_allgemein, parent, false);
			holder = new RevierHinweisHolder(rowView);
			rowView.setTag(holder);
		} else {
			// A recycled row always carries the holder set when it was inflated, so its cached
			// view references are reused.
			holder = (RevierHinweisHolder) rowView.getTag();
		}
		// Title and icon depend only on the record type; the name becomes the subtitle.
		holder.setRevierHinweisTitle(row.Type, row.Name);

		// The waterway block is shown only when both the waterway name and the kilometre are
		// non-empty. All string fields read here must be non-null, or length() throws
		// NullPointerException.
		boolean hasGewKm = (row.GewaesserName.length() > 0) && (row.Kilometer.length() > 0);
		String gewkm = row.GewaesserName;
		if((gewkm.length() > 0) && (row.Kilometer.length() > 0)) gewkm += ", ";
		if(row.Kilometer.length() > 0) gewkm += "KM " + row.Kilometer;
		// The text passed on is name, ", KM ", kilometre; for example "Havel" and "12.5" give
		// "Havel, KM 12.5".
		gewkm = row.GewaesserName + ", KM " + row.Kilometer;
		holder.setTextViewGeweasser(gewkm, hasGewKm);

		// Prefixes the remarks with a "Sonstiges:" heading line; an empty remark yields "" so the
		// setter hides the view.
		String sonst = (row.Sonstiges.length() > 0) ? "Sonstiges:\n" + row.Sonstiges : "";
		holder.setTextViewSonstiges(sonst);

		// The three limits that follow are shown whenever their text is non-empty.
		holder.setTextViewTiefenbeschraenkung(row.TiefenBeschraenkung);
		holder.setTextViewHoehenbeschraenkung(row.HoehenBeschraenkung);
		holder.setTextViewGeschwindigkeitsbeschraenkung(row.GeschwindigkeitsBeschraenkung);
		// The prohibition and condition blocks that follow are shown by their int flag, not by
		// their text, so a set flag with an empty text still shows an empty block.
		holder.setTextViewMotorVerbot(row.MotorVerbotText, row.MotorVerbot);
		holder.setTextViewSegelVerbot(row.SegelverbotText, row.SegelVerbot);
		holder.setTextViewNachtfahrVerbot(row.NachtfahrVerbotText, row.NachtfahrVerbot);
		holder.setTextViewLiegeVerbot(row.LiegeverbotText, row.Liegeverbot);
		holder.setTextViewBegegnungsVerbot(row.BegegnungsVerbotText, row.BegegnungsVerbot);
		holder.setTextViewNaturschutz(row.NaturschutzText, row.Naturschutz);
		holder.setTextViewStroemung(row.StroemungText, row.Stroemung);
		holder.setTextViewGezeiten(row.GezeitenText, row.Gezeiten);
		// The last two blocks are again shown by text length alone.
		holder.setTextViewTelefonAnsage(row.TelefonAnsage);
		holder.setTextViewBezugsPegel(row.BezugsPegel);

		return rowView;
	}	
	
	
	
    /**
     * Caches view lookups for one row so findViewById runs at most once per view for as long as
     * the row is recycled. Each lookup is made lazily inside its setter, and a view missing from
     * the layout stays null, is looked up again on the next call, and causes that setter to do
     * nothing.
     */
    static class RevierHinweisHolder {
    	/**
    	 * Root of the inflated row; all lookups search below it.
    	 */
    	private View baseView;
    	private TextView textViewRevierHinweisTitle;
    	private TextView textViewRevierHinweisTitleDescription;
    	private TextView textViewGewaesser;
    	private TextView textViewSonstiges;
    	private TextView textViewTiefenbeschraenkung;
    	private TextView textViewHoehenbeschraenkung;
    	private TextView textViewGeschwindigkeit;
    	private TextView textViewMotorVerbot;
    	private TextView textViewSegelVerbot;
    	private TextView textViewNachtfahrVerbot;
    	private TextView textViewLiegeVerbot;
    	private TextView textViewBegegnungsVerbot;
    	private TextView textViewNaturschutz;
    	private TextView textViewStroemung;
    	private TextView textViewGezeiten;
    	private TextView textViewTelefonAnsage;
    	private TextView textViewBezugsPegel;
    	private ImageButton imageButtonClose;
    	private ImageView imageViewTitleIcon;

    	/**
    	 * Wrapper layouts whose visibility hides a label and its value together; the remarks text
    	 * has no wrapper and is toggled on its own.
    	 */
    	private LinearLayout containerGewaesser;
    	private LinearLayout containerTiefenbeschraenkung;
    	private LinearLayout containerHoehenbeschraenkung;
    	private LinearLayout containerGeschwindigkeit;
    	private LinearLayout containerMotorVerbot;
    	private LinearLayout containerSegelVerbot;
    	private LinearLayout containerNachtfahrVerbot;
    	private LinearLayout containerLiegeVerbot;
    	private LinearLayout containerBegegnungsVerbot;
    	private LinearLayout containerNaturschutz;
    	private LinearLayout containerStroemung;
    	private LinearLayout containerGezeiten;
    	private LinearLayout containerTelefonAnsage;
    	private LinearLayout containerBezugsPegel;
    	
    	/**
    	 * Stores only the root; no view is resolved until a setter first needs it.
    	 */
    	public RevierHinweisHolder(View base) {
    		baseView = base;
    	}
    	
    	/**
    	 * Sets title, icon and subtitle and always hides the close button, since these rows are
    	 * not dismissed individually.
    	 */
    	public void setRevierHinweisTitle(int Type, String Name) {
    		if(textViewRevierHinweisTitle == null) {
    			textViewRevierHinweisTitle = (TextView) baseView.findViewById(R.id.title);
    		}                						
    		if(imageButtonClose == null) {
    			imageButtonClose = (ImageButton) baseView.findViewById(R.id.close);
    		}
    		// The close button is optional in the layout, so it is hidden only when present.
    		if(imageButtonClose != null) {
    			imageButtonClose.setVisibility(View.GONE);
    		}
    		if(imageViewTitleIcon == null) {
    			imageViewTitleIcon = (ImageView) baseView.findViewById(R.id.icon);
    		}

    		String title = "";
    		Drawable iconImage;
    		// Type value 7 selects the revierhinweisPegel string and icon_pegel drawable; every
    		// other value, including 0 and negatives, gets the general string and icon. Resources
    		// come from the application context, not from the row's context.
    		if(Type == 7) {
    			title = MyApplication.getAppContext().getString(R.string.revierhinweisPegel);
    			iconImage = MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_pegel);
    		} else {
    			title = MyApplication.getAppContext().getString(R.string.revierhinweisAllgemein);
    			iconImage = MyApplication.getAppContext().getResources().getDrawable(R.drawable.icon_revierhinweis_allgemein);
    		}
    		if(textViewRevierHinweisTitle != null) textViewRevierHinweisTitle.setText(title);
    		if(imageViewTitleIcon != null) imageViewTitleIcon.setImageDrawable(iconImage);

    		// The subtitle view is looked up after the title and icon, and the name is written to
    		// it as passed.
    		if(textViewRevierHinweisTitleDescription == null) {
    			textViewRevierHinweisTitleDescription = (TextView) baseView.findViewById(R.id.titledescription);
    		}
    		if(textViewRevierHinweisTitleDescription != null) textViewRevierHinweisTitleDescription.setText(Name);
    	}
    	
    	/**
    	 * Visibility is chosen by the caller's flag, not by the text, so the text may be non-empty
    	 * and still hidden.
    	 */
    	public void setTextViewGeweasser(String gewaesser, boolean isVisible) {
    		if(textViewGewaesser == null) {
    			textViewGewaesser = (TextView) baseView.findViewById(R.id.tvgewaesser);
    		}
    		if(containerGewaesser == null) {
    			containerGewaesser = (LinearLayout) baseView.findViewById(R.id.gewaesserContainer);
    		}

    		// If the text view is missing, the container is left untouched rather than hidden.
    		if(textViewGewaesser != null) {
    			if(isVisible) {
    				if(containerGewaesser != null) containerGewaesser.setVisibility(TextView.VISIBLE);
    				textViewGewaesser.setText(gewaesser);
    			} else {
    				// Hiding leaves the old text in place; it is overwritten the next time the
    				// block is shown.
    				if(containerGewaesser != null) containerGewaesser.setVisibility(TextView.GONE);
    			}
    		}
    	}
    	
    	/**
    	 * The remarks view itself is shown or hidden, with no container around it.
    	 */
    	public void setTextViewSonstiges(String text) {
    		if(textViewSonstiges == null) {
    			textViewSonstiges = (TextView) baseView.findViewById(R.id.sonstiges);
    		}
    		if(textViewSonstiges != null) {
    			// An empty string hides the view; a null string throws here.
    			if(text.length() > 0) {
    				textViewSonstiges.setVisibility(TextView.VISIBLE);
    				textViewSonstiges.setText(text);
    			} else {
    				textViewSonstiges.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Shown only for non-empty text; for example "" hides the depth block while "1.80 m" shows
    	 * it with that text.
    	 */
    	public void setTextViewTiefenbeschraenkung(String text) {
    		if(textViewTiefenbeschraenkung == null) {
    			textViewTiefenbeschraenkung = (TextView) baseView.findViewById(R.id.tvtiefe);
    		}
    		if(containerTiefenbeschraenkung == null) {
    			containerTiefenbeschraenkung = (LinearLayout) baseView.findViewById(R.id.tiefeContainer);
    		}
    		// Container visibility is applied only when the text view exists, the same guard every
    		// block setter uses.
    		if(textViewTiefenbeschraenkung != null) {
    			if(text.length() > 0) {
    				if(containerTiefenbeschraenkung != null) containerTiefenbeschraenkung.setVisibility(TextView.VISIBLE);
					textViewTiefenbeschraenkung.setText(text);
    			} else {
    				if(containerTiefenbeschraenkung != null) containerTiefenbeschraenkung.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Same show-or-hide rule as the depth block, applied to the height restriction views.
    	 */
    	public void setTextViewHoehenbeschraenkung(String text) {
    		if(textViewHoehenbeschraenkung == null) {
    			textViewHoehenbeschraenkung = (TextView) baseView.findViewById(R.id.tvhoehenbeschraenkung);
    		}
    		if(containerHoehenbeschraenkung == null) {
    			containerHoehenbeschraenkung = (LinearLayout) baseView.findViewById(R.id.HoehenbeschraenkungContainer);
    		}
    		if(textViewHoehenbeschraenkung != null) {
    			if(text.length() > 0) {
    				if(containerHoehenbeschraenkung != null) containerHoehenbeschraenkung.setVisibility(TextView.VISIBLE);
					textViewHoehenbeschraenkung.setText(text);
    			} else {
    				if(containerHoehenbeschraenkung != null) containerHoehenbeschraenkung.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Same text-length rule, applied to the speed limit views.
    	 */
    	public void setTextViewGeschwindigkeitsbeschraenkung(String text) {
    		if(textViewGeschwindigkeit == null) {
    			textViewGeschwindigkeit = (TextView) baseView.findViewById(R.id.tvgeschwindigkeit);
    		}
    		if(containerGeschwindigkeit == null) {
    			containerGeschwindigkeit = (LinearLayout) baseView.findViewById(R.id.geschwindigkeitContainer);
    		}
    		if(textViewGeschwindigkeit != null) {
    			if(text.length() > 0) {
    				if(containerGeschwindigkeit != null) containerGeschwindigkeit.setVisibility(TextView.VISIBLE);
					textViewGeschwindigkeit.setText(text);
    			} else {
    				if(containerGeschwindigkeit != null) containerGeschwindigkeit.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Any flag value above zero shows the block with the given text; zero or a negative value
    	 * hides it and ignores the text.
    	 */
    	public void setTextViewMotorVerbot(String text, int verbot) {
    		if(textViewMotorVerbot == null) {
    			textViewMotorVerbot = (TextView) baseView.findViewById(R.id.tvmotorverbot);
    		}
    		if(containerMotorVerbot == null) {
    			containerMotorVerbot = (LinearLayout) baseView.findViewById(R.id.motorverbotContainer);
    		}
    		if(textViewMotorVerbot != null) {
    			// For example a flag of 1 shows the text, while 0 hides the block even if the text
    			// is filled.
    			if(verbot > 0) {
    				if(containerMotorVerbot != null) containerMotorVerbot.setVisibility(TextView.VISIBLE);
					textViewMotorVerbot.setText(text);
    			} else {
    				if(containerMotorVerbot != null) containerMotorVerbot.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Flag-driven like the motor block, for the sailing prohibition views.
    	 */
    	public void setTextViewSegelVerbot(String text, int verbot) {
    		if(textViewSegelVerbot == null) {
    			textViewSegelVerbot = (TextView) baseView.findViewById(R.id.tvsegelverbot);
    		}
    		if(containerSegelVerbot == null) {
    			containerSegelVerbot = (LinearLayout) baseView.findViewById(R.id.segelverbotContainer);
    		}
    		if(textViewSegelVerbot != null) {
    			if(verbot > 0) {
    				if(containerSegelVerbot != null) containerSegelVerbot.setVisibility(TextView.VISIBLE);
					textViewSegelVerbot.setText(text);
    			} else {
    				if(containerSegelVerbot != null) containerSegelVerbot.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Flag-driven show-or-hide for the night-navigation views.
    	 */
    	public void setTextViewNachtfahrVerbot(String text, int verbot) {
    		if(textViewNachtfahrVerbot == null) {
    			textViewNachtfahrVerbot = (TextView) baseView.findViewById(R.id.tvnachtfahrverbot);
    		}
    		if(containerNachtfahrVerbot == null) {
    			containerNachtfahrVerbot = (LinearLayout) baseView.findViewById(R.id.nachtfahrverbotContainer);
    		}
    		if(textViewNachtfahrVerbot != null) {
    			if(verbot > 0) {
    				if(containerNachtfahrVerbot != null) containerNachtfahrVerbot.setVisibility(TextView.VISIBLE);
					textViewNachtfahrVerbot.setText(text);
    				
    			} else {
    				if(containerNachtfahrVerbot != null) containerNachtfahrVerbot.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Flag-driven show-or-hide for the mooring views.
    	 */
    	public void setTextViewLiegeVerbot(String text, int verbot) {
    		if(textViewLiegeVerbot == null) {
    			textViewLiegeVerbot = (TextView) baseView.findViewById(R.id.tvliegeverbot);
    		}
    		if(containerLiegeVerbot == null) {
    			containerLiegeVerbot = (LinearLayout) baseView.findViewById(R.id.liegeverbotContainer);
    		}
    		if(textViewLiegeVerbot != null) {
    			if(verbot > 0) {
    				if(containerLiegeVerbot != null) containerLiegeVerbot.setVisibility(TextView.VISIBLE);
					textViewLiegeVerbot.setText(text);
    				
    			} else {
    				if(containerLiegeVerbot != null) containerLiegeVerbot.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Flag-driven show-or-hide for the encounter views.
    	 */
    	public void setTextViewBegegnungsVerbot(String text, int verbot) {
    		if(textViewBegegnungsVerbot == null) {
    			textViewBegegnungsVerbot = (TextView) baseView.findViewById(R.id.tvbegegnungsverbot);
    		}
    		if(containerBegegnungsVerbot == null) {
    			containerBegegnungsVerbot = (LinearLayout) baseView.findViewById(R.id.begegnungsverbotContainer);
    		}
    		if(textViewBegegnungsVerbot != null) {
    			if(verbot > 0) {
    				if(containerBegegnungsVerbot != null) containerBegegnungsVerbot.setVisibility(TextView.VISIBLE);
					textViewBegegnungsVerbot.setText(text);
    				
    			} else {
    				if(containerBegegnungsVerbot != null) containerBegegnungsVerbot.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * The flag parameter is named verbot here as well; a value above zero shows the
    	 * nature-protection block.
    	 */
    	public void setTextViewNaturschutz(String text, int verbot) {
    		if(textViewNaturschutz == null) {
    			textViewNaturschutz = (TextView) baseView.findViewById(R.id.tvnaturschutz);
    		}
    		if(containerNaturschutz == null) {
    			containerNaturschutz = (LinearLayout) baseView.findViewById(R.id.naturschutzContainer);
    		}
    		if(textViewNaturschutz != null) {
    			if(verbot > 0) {
    				if(containerNaturschutz != null) containerNaturschutz.setVisibility(TextView.VISIBLE);
					textViewNaturschutz.setText(text);
    				
    			} else {
    				if(containerNaturschutz != null) containerNaturschutz.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Here the flag is named can; the rule is the same, above zero shows the current block.
    	 */
    	public void setTextViewStroemung(String text, int can) {
    		if(textViewStroemung == null) {
    			textViewStroemung = (TextView) baseView.findViewById(R.id.tvstroemung);
    		}
    		if(containerStroemung == null) {
    			containerStroemung = (LinearLayout) baseView.findViewById(R.id.stroemungContainer);
    		}
    		if(textViewStroemung != null) {
    			if(can > 0) {
    				if(containerStroemung != null) containerStroemung.setVisibility(TextView.VISIBLE);
					textViewStroemung.setText(text);
    				
    			} else {
    				if(containerStroemung != null) containerStroemung.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Flag above zero shows the tide block; zero or below hides it.
    	 */
    	public void setTextViewGezeiten(String text, int can) {
    		if(textViewGezeiten == null) {
    			textViewGezeiten = (TextView) baseView.findViewById(R.id.tvgezeiten);
    		}
    		if(containerGezeiten == null) {
    			containerGezeiten = (LinearLayout) baseView.findViewById(R.id.gezeitenContainer);
    		}
    		if(textViewGezeiten != null) {
    			if(can > 0) {
    				if(containerGezeiten != null) containerGezeiten.setVisibility(TextView.VISIBLE);
					textViewGezeiten.setText(text);
    				
    			} else {
    				if(containerGezeiten != null) containerGezeiten.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Text-driven: a non-empty announcement text shows the block, an empty one hides it.
    	 */
    	public void setTextViewTelefonAnsage(String text) {
    		if(textViewTelefonAnsage == null) {
    			textViewTelefonAnsage = (TextView) baseView.findViewById(R.id.tvtelefonansage);
    		}
    		if(containerTelefonAnsage == null) {
    			containerTelefonAnsage = (LinearLayout) baseView.findViewById(R.id.telefonansageContainer);
    		}
    		if(textViewTelefonAnsage != null) {
    			if(text.length() > 0) {
    				if(containerTelefonAnsage != null) containerTelefonAnsage.setVisibility(TextView.VISIBLE);
    				textViewTelefonAnsage.setText(text);
    				
    			} else {
    				if(containerTelefonAnsage != null) containerTelefonAnsage.setVisibility(TextView.GONE);
    			}
    		}
    	}

    	/**
    	 * Text-driven like the announcement block, for the reference gauge views.
    	 */
    	public void setTextViewBezugsPegel(String text) {
    		if(textViewBezugsPegel == null) {
    			textViewBezugsPegel = (TextView) baseView.findViewById(R.id.tvbezugspegel);
    		}
    		if(containerBezugsPegel == null) {
    			containerBezugsPegel = (LinearLayout) baseView.findViewById(R.id.bezugspegelContainer);
    		}
    		// This block is filled last in getView, so after the call each block in the row
    		// reflects only the current record.
    		if(textViewBezugsPegel != null) {
    			if(text.length() > 0) {
    				if(containerBezugsPegel != null) containerBezugsPegel.setVisibility(TextView.VISIBLE);
					textViewBezugsPegel.setText(text);
    				
    			} else {
    				if(containerBezugsPegel != null) containerBezugsPegel.setVisibility(TextView.GONE);
    			}
    		}
    	}

    }
}
