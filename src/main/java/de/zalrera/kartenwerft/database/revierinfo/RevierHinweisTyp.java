/*
 * Holds the numeric type ids stored in typ_id, plus a small value type that pairs an id with a
 * display name and a symbol resource; the static checks classify an id by range or by exact value.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public class RevierHinweisTyp {
	public static final int ChartererRevierinfo			= 20;
	public static final int KartenwerftCompany			= 100;
	public static final int ReviermeldungAllgemein		= 98;
	public static final int ReviermeldungLokal			= 99;

	public static final int RevierhinweisLokal			= 6;
	public static final int RevierhinweisPegel			= 7;
	public static final int RevierhinweisAllgemein		= 8;

	public static final int Liegemoeglichkeit			= 1;
	public static final int Bootstankstelle				= 2;
	public static final int Schleuse					= 3;
	public static final int Klappbruecke				= 4;
	public static final int Wasserschutzpolizei			= 5;

	public int Id;
	public String Name;
	public int SymbolResId;

	public RevierHinweisTyp(int typId, String name, int symbolResId) {
		Id = typId;
		Name = name;
		SymbolResId = symbolResId;
    }

	/**
	 * True for every id below 10, so types 1 to 8 count, as do 0 and negatives; 20, 98, 99 and 100
	 * do not.
	 */
	public static boolean isRevierHinweis(int typ) {
		return (typ < 10);
	}

	public static boolean isRevierMeldung(int typ) {
		return (typ == ReviermeldungAllgemein || typ == ReviermeldungLokal);
	}

}
