/*
 * Column names of the image table, shared by its schema, its row mapping and its queries.
 */
package de.zalrera.kartenwerft.database.revierinfo_img;

public interface ImageColumns {

    String KEY_ID = "id";
    String KEY_TYPE = "type";
    String KEY_FILENAME = "filename";
    String KEY_IMAGE = "image";
    String KEY_ATLASID = "atlasid";

}
