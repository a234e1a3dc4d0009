/*
 * Sort choices that FairTbl.getFairSorting turns into ORDER BY clauses.
 */
package de.zalrera.kartenwerft.database.revierinfo;

public enum FairSorting
{
	STANDARD,
	NAME,
	DATE_ASC,
	DATE_DESC;
}
