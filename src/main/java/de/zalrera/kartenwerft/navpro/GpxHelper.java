/*
 * Reads GPX files into the app's position-point and track/route tables, and writes those tables
 * back out as GPX text. Each importer parses the whole file into a DOM and walks its wpt,
 * trk/trkpt or rte/rtept elements. It copies coordinates, time, name, description and symbol into
 * PosPointTbl objects, then either returns the list or stores it through MyApplication.dbNavPro.
 * The track and route importers create one TrackOrRouteTbl per trk or rte with a fresh random
 * GUID, link each point to it, store the parents before the points, and then call
 * updateTrackValues on each. The exporters format the tag templates below into one StringBuilder,
 * and for whole tracks and routes they load the points from the database.
 */
package de.zalrera.kartenwerft.navpro;

import android.net.ParseException;
import android.text.TextUtils;

import de.zalrera.kartenwerft.MyApplication;
import de.zalrera.kartenwerft.database.navpro.PosPointTbl;
import de.zalrera.kartenwerft.database.navpro.TrackOrRouteTbl;
import de.zalrera.kartenwerft.utils.stringhelper;
import de.zalrera.kartenwerftlib.map.osmdroidlib.contributor.util.Util;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static constants and static methods, so no instance state is shared between calls and
 * the importers and exporters need no particular call order.
 */
public class GpxHelper {


    final static String XML_VERSION = "<?xml version=\"1.0\"?>";
    final static String GPX_VERSION = "1.1";
    /**
     * Root element template: its single %s takes the creator text, and the namespace and schema
     * location declare the output as GPX 1.1 through GPX_VERSION.
     */
    final static String GPX_TAG = "<gpx version=\""+ GPX_VERSION+ "\" creator=\"%s\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">";
    final static String GPX_TAG_CLOSE = "</gpx>";
    final static String GPX_TAG_TIME = "<time>%s</time>";
    /**
     * The %f conversions use Formatter's default precision of six decimals, so a latitude of 48.1
     * is written as 48.100000 and a longitude of 11.58 as 11.580000. The exporters pass an
     * explicit locale for these coordinate lines rather than relying on the formatter's own.
     */
    final static String GPX_TAG_WAYPOINT = "<wpt lat=\"%f\" lon=\"%f\">";
    final static String GPX_TAG_WAYPOINT_CLOSE = "</wpt>";
    final static String GPX_TAG_WAPOINT_NAME = "<name>%s</name>";
    final static String GPX_TAG_WAPOINT_DESC = "<desc>%s</desc>";
    /**
     * The symbol goes through %s, so the int Symbol becomes its decimal text;
     * importMarkerListFromGPX and the other importers read it back with Integer.parseInt.
     */
    final static String GPX_TAG_WAPOINT_SYM = "<sym>%s</sym>";
    /**
     * The type element carries the numeric PosPointTypeId, but none of the importers read a type
     * element back; they assign the type id themselves.
     */
    final static String GPX_TAG_WAPOINT_TYPE = "<type>%s</type>";
    final static String GPX_TAG_WAPOINT_TIME = "<time>%s</time>";
    final static String GPX_TAG_TRACK = "<trk>";
    final static String GPX_TAG_TRACK_CLOSE = "</trk>";
    final static String GPX_TAG_TRACK_SEGMENT = "<trkseg>";
    final static String GPX_TAG_TRACK_SEGMENT_CLOSE = "</trkseg>";
    /**
     * Track point template: the same six-decimal %f rule applies, and the element is closed by
     * appending GPX_TAG_TRACK_SEGMENT_POINT_CLOSE after its child elements.
     */
    final static String GPX_TAG_TRACK_SEGMENT_POINT = "<trkpt lat=\"%f\" lon=\"%f\">";
    final static String GPX_TAG_TRACK_SEGMENT_POINT_CLOSE = "</trkpt>";
    /**
     * %d accepts only integral arguments, so a floating elevation passed here would make Formatter
     * throw IllegalFormatConversionException.
     */
    final static String GPX_TAG_TRACK_SEGMENT_POINT_ELE = "<ele>%d</ele>";
    final static String GPX_TAG_TRACK_SEGMENT_POINT_SAT = "<sat>%d</sat>";
    final static String GPX_TAG_TRACK_SEGMENT_POINT_NAME = "<name>%s</name>";
    final static String GPX_TAG_TRACK_SEGMENT_POINT_DESC = "<desc>%s</desc>";
    final static String GPX_TAG_TRACK_SEGMENT_POINT_TYPE = "<type>%s</type>";
    final static String GPX_TAG_TRACK_SEGMENT_POINT_SYM = "<sym>%s</sym>";
    final static String GPX_TAG_TRACK_DESCRIPTION = "<desc>%s</desc>";
    final static String GPX_TAG_TRACK_NAME = "<name>%s</name>";
    final static String GPX_TAG_RTE = "<rte>";
    final static String GPX_TAG_RTE_CLOSE = "</rte>";
    /**
     * Route point template: used both inside rte by exportRouteListToGpx and for bare point lists
     * by exportRoutePointListToGpx.
     */
    final static String GPX_TAG_RTE_SEGMENT_POINT = "<rtept lat=\"%f\" lon=\"%f\">";
    final static String GPX_TAG_RTE_SEGMENT_POINT_CLOSE = "</rtept>";
    final static String GPX_TAG_RTE_SEGMENT_POINT_ELE = "<ele>%d</ele>";
    final static String GPX_TAG_RTE_SEGMENT_POINT_NAME = "<name>%s</name>";
    final static String GPX_TAG_RTE_SEGMENT_POINT_DESC = "<desc>%s</desc>";
    final static String GPX_TAG_RTE_SEGMENT_POINT_TYPE = "<type>%s</type>";
    final static String GPX_TAG_RTE_SEGMENT_POINT_SYM = "<sym>%s</sym>";
    final static String GPX_TAG_RTE_DESCRIPTION = "<desc>%s</desc>";
    final static String GPX_TAG_RTE_NAME = "<name>%s</name>";

    /**
     * Parses every wpt element in the file, stores each one as a marker, and returns the count
     * reported by importPosPointList, or 0 when nothing was collected. A wpt without a name gets
     * "lat:lon" made from the attribute text as written, so lat="48.1" lon="11.5" gives 48.1:11.5.
     * A wpt with no readable time keeps the moment of import as its creation time.
     */
    public static int importMarkerListFromGPX(String Filename){
        //Waypoints erzeugen
        List<PosPointTbl> markerList = new ArrayList<PosPointTbl>();

        //Parser vorbereiten
        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        Element cowsElem = null;
        NodeList nodes = null;

        //Parsen
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Turning off external general and parameter entities stops the parser from pulling
            // entity content from outside the file. A parser that rejects either feature throws
            // ParserConfigurationException, which is ignored, so parsing still runs with the
            // default settings.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            //Parser unterstützt diese Features nicht
        }
        try
        {
            // A missing file, malformed XML or a read error lands in one of the checked-exception
            // catch blocks below, which only print the stack trace; the method then goes on with
            // whatever markers were collected before the error.
            File xmlDocument = new File(Filename);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream instream = new FileInputStream(xmlDocument);
            doc = docBuilder.parse(instream);
            cowsElem = doc.getDocumentElement();
            // getElementsByTagName searches all descendants in document order, so wpt elements are
            // found at any depth below the root, not only as its direct children.
            nodes = cowsElem.getElementsByTagName("wpt");

            //Auslesen

            for (int pos = 0; pos< nodes.getLength(); pos++)
            {
                //Node holen
                Node xmlNode = nodes.item(pos);
                if (xmlNode == null)
                    continue;
                NamedNodeMap attributes = xmlNode.getAttributes();
                if (attributes == null)
                    continue;
                // Double.parseDouble always expects a dot as decimal separator, whatever the
                // device locale, so "48.137" parses to 48.137. The original strings are kept for
                // the fallback name.
                String strLatitude= attributes.getNamedItem("lat").getTextContent();
                Double latitude =  Double.parseDouble(strLatitude);
                String strLongitude= attributes.getNamedItem("lon").getTextContent();
                Double longitude =  Double.parseDouble(strLongitude);
                // The import moment is the default time. It is kept when the wpt has no time child
                // and also when the text fails to parse, because a parse error leaves created
                // untouched.
                Date created = new Date();
                String name="";
                int symbol=0;

                //Details der Node holen
                NodeList details = xmlNode.getChildNodes();
                // Child nodes include the whitespace text between tags; their node name is
                // "#text", so they match none of the names tested below and are passed over.
                for(int iDetail=0;iDetail<details.getLength();iDetail++)
                {
                    Node xmlDetailNode =  details.item(iDetail);
                    String detailName= xmlDetailNode.getNodeName();
                    //Zeit
                    if (detailName.equalsIgnoreCase("time")){
                        try {
                            String strDateTime = xmlDetailNode.getTextContent();
                            if (strDateTime != null) {
                                // with fractional seconds as in the track point import
                                SimpleDateFormat formatter = strDateTime.contains(".") ? Util.UTCSimpleDateFormat_WithSecondDigits() : Util.UTCSimpleDateFormat();
                                created = formatter.parse(strDateTime.trim());
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (DOMException e) {
                            e.printStackTrace();
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    //Name
                    if (detailName.equalsIgnoreCase("name"))
                        name = xmlDetailNode.getTextContent();
                    //Sym
                    if (detailName.equalsIgnoreCase("sym")){
                        try {
                            // A non-numeric symbol such as "Flag" fails Integer.parseInt; the
                            // exception is printed and the symbol stays 0.
                            symbol=Integer.parseInt(xmlDetailNode.getTextContent());
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                //Name korrigieren, wenn leer
                if (name == null || name.length() == 0)
                    name = strLatitude + ":" + strLongitude;
                //Marker erzeugen
                GeoPoint curPoint = new GeoPoint(latitude,longitude);
                // Created and Symbol from the file are assigned after creation, so they take
                // precedence over whatever values createMarker gives those fields.
                PosPointTbl curWayPoint = PosPointTbl.createMarker(1,name,curPoint, 13);
                curWayPoint.setGeoPoint(curPoint);
                curWayPoint.Created = created;
                curWayPoint.Symbol=symbol;
                //In Liste einfügen
                MyApplication.dbNavPro.updateOrInsertPosPoint(curWayPoint);
                markerList.add(curWayPoint);
            }
            instream.close();
        }
        catch (ParserConfigurationException ex)
        {
            ex.printStackTrace();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (SAXException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        // An empty list returns 0 without calling importPosPointList. This happens for a file
        // without wpt elements, and also for one that failed to parse before the first wpt.
        if (markerList.size()==0)
            return 0;

        return MyApplication.dbNavPro.importPosPointList(markerList);
    }

    /**
     * Collects every trkpt in the document into one flat list, in document order, without writing
     * to the database. Points of all trk and trkseg elements simply follow one another, each gets
     * type id 5, and this method assigns no TrackOrRouteGuid. Each point after the first gets its
     * Distance measured from the previous list entry, so the first point of a later segment is
     * measured from the last point of the segment before it.
     */
    static List<PosPointTbl> importTrackPointListFromGPX(String Filename)
    {
        //Track erzeugen
        List<PosPointTbl> trackList = new ArrayList<PosPointTbl>();
        // lastPoint carries the previously added point across loop iterations. It is null for the
        // first point, which therefore keeps the Distance that createTrackPoint leaves it.
        PosPointTbl lastPoint = null;
        //Parser vorbereiten
        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        Element entries = null;
        NodeList trkPoints = null;

        //Parsen
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            //Parser unterstützt diese Features nicht
        }
        try
        {
            File xmlDocument = new File(Filename);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream instream = new FileInputStream(xmlDocument);
            doc = docBuilder.parse(instream);
            entries = doc.getDocumentElement();
            trkPoints = entries.getElementsByTagName("trkpt");

            //Auslesen

            for (int pos = 0; pos< trkPoints.getLength(); pos++)
            {
                //Node holen
                Node xmlNode = trkPoints.item(pos);
                if (xmlNode == null)
                    continue;
                NamedNodeMap attributes = xmlNode.getAttributes();
                if (attributes == null)
                    continue;
                //Koords
                String strLatitude= attributes.getNamedItem("lat").getTextContent();
                Double latitude =  Double.parseDouble(strLatitude);
                String strLongitude= attributes.getNamedItem("lon").getTextContent();
                Double longitude =  Double.parseDouble(strLongitude);
                //Details
                Date created = null;
                String name="";
                int symbol=0;
                //Details der Node holen
                NodeList details = xmlNode.getChildNodes();
                for(int iDetail=0;iDetail<details.getLength();iDetail++)
                {
                    Node xmlDetailNode =  details.item(iDetail);
                    String detailName= xmlDetailNode.getNodeName();
                    //Zeit
                    if (detailName.equalsIgnoreCase("time")){
                        try {
                            String strDateTime = xmlDetailNode.getTextContent();
                            if (strDateTime != null) {
                                // Only Util.UTCSimpleDateFormat is used for these times; there is
                                // no dot check choosing the fractional-second variant.
                                SimpleDateFormat formatter = Util.UTCSimpleDateFormat();
                                created = formatter.parse(strDateTime.trim());
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (DOMException e) {
                            e.printStackTrace();
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    //Name
                    if (detailName.equalsIgnoreCase("name"))
                        name = xmlDetailNode.getTextContent();
                    //Sym
                    if (detailName.equalsIgnoreCase("sym")){
                        try {
                            symbol=Integer.parseInt(xmlDetailNode.getTextContent());
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                //Bereiten eintragen
                PosPointTbl pp = PosPointTbl.createTrackPoint(name, null);
                // The coordinates are set before the distance call, so the new point already
                // carries its location when both points are passed to getDistanceBetweenPosPoints.
                pp.setGeoPoint(new GeoPoint(latitude,longitude));
                if (lastPoint!=null)
                    pp.Distance = MyApplication.dbNavPro.getDistanceBetweenPosPoints(lastPoint,pp);
                pp.Created=created;
                pp.Symbol=symbol;
                // 5 is the type id this file uses for track points: importTrackListFromGPX gives
                // tracks and their points the same id, and exportTrackListToGpx queries points
                // with it.
                pp.PosPointTypeId=5;
                trackList.add(pp);
                lastPoint= pp;
            }
            instream.close();

        }
        catch (ParserConfigurationException ex)
        {
            ex.printStackTrace();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (SAXException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        // On a parse error the list holds the points read before the failure, possibly none. The
        // returned list is never null.
        return trackList;
    }

    /**
     * Creates one track per trk element, with a random GUID and the name, description and time
     * read from it. For each track it creates one point per trkpt whose grandparent is that trk,
     * which covers the trkpt of every trkseg inside it. Tracks are stored first; only when
     * importTrackOrRouteList reports more than zero are the points stored and each track's values
     * refreshed. The method returns that track count, or 0 otherwise.
     */
    public static int importTrackListFromGPX(String Filename){
        //Track erzeugen
        List<TrackOrRouteTbl> trackList = new ArrayList<TrackOrRouteTbl>();
        List<PosPointTbl> ppList = new ArrayList<PosPointTbl>();

        //Parser vorbereiten
        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        Element entries = null;

        NodeList trackPoints= null;

        //Parsen
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            //Parser unterstützt diese Features nicht
        }
        try
        {
            File xmlDocument = new File(Filename);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream instream = new FileInputStream(xmlDocument);
            doc = docBuilder.parse(instream);
            entries = doc.getDocumentElement();
            // Each trk found here, at any depth, drives one pass of the point loop below.
            NodeList trkNodes = entries.getElementsByTagName("trk");

            //Auslesen
            for (int pos = 0; pos< trkNodes.getLength(); pos++) {
                //Node holen
                Node xmlNode = trkNodes.item(pos);
                //Details der Node holen
                NodeList details = xmlNode.getChildNodes();
                //Track erzeugen
                String guid = UUID.randomUUID().toString();
                // A new UUID is drawn for every trk on every call, so importing the same file
                // twice produces tracks with different GUIDs.
                TrackOrRouteTbl newTrack = new TrackOrRouteTbl(guid);
                // The track carries type id 5, the same id given to its points through
                // createTrackPoint's callers and used by the export query.
                newTrack.PosPointTypeId = 5;
                for (int iDetail = 0; iDetail < details.getLength(); iDetail++) {
                    Node xmlDetailNode = details.item(iDetail);
                    String detailName = xmlDetailNode.getNodeName();
                    //Name
                    if (detailName.equalsIgnoreCase("name"))
                        newTrack.Name = xmlDetailNode.getTextContent();
                    //Desc
                    if (detailName.equalsIgnoreCase("desc"))
                        newTrack.Description = xmlDetailNode.getTextContent();
                    //Zeit
                    if (detailName.equalsIgnoreCase("time")) {
                        try {
                            String strDateTime = xmlDetailNode.getTextContent();
                            if (strDateTime != null) {
                                SimpleDateFormat formatter = Util.UTCSimpleDateFormat();
                                newTrack.Created = formatter.parse(strDateTime.trim());
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (DOMException e) {
                            e.printStackTrace();
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //Name korrigieren, wenn leer
                if (TextUtils.isEmpty(newTrack.Name))
                    newTrack.Name = "Track import " + stringhelper.Date2Txt(new Date());
                //In die Liste einfügen
                trackList.add(newTrack);
                //Track Points auslesen
                trackPoints = entries.getElementsByTagName("trkpt");

                // lastPoint is reset per track, so distances are never measured from one track
                // into the next. Within a track, though, it runs on across trkseg boundaries.
                PosPointTbl lastPoint = null;
                for (int iTrackPoint = 0; iTrackPoint < trackPoints.getLength(); iTrackPoint++) {
                    //Node holen
                    Node trkpt = trackPoints.item(iTrackPoint);
                    //Kontrollieren, ob der Punkt dem Track gehört
                    if(!(trkpt.getParentNode().getParentNode()== xmlNode))
                        continue;

                    //Details der Track-Point-Node holen
                    NodeList ppdetails = trkpt.getChildNodes();
                    NamedNodeMap attributes = trkpt.getAttributes();
                    //PosPoint erzeugen
                    PosPointTbl pp = PosPointTbl.createTrackPoint("",null);
                    // Created is cleared so that a point without a time element ends with null
                    // rather than any default from createTrackPoint.
                    pp.Created=null;
                    for (int i = 0; i < ppdetails.getLength(); i++) {
                        Node xmlDetailNode = ppdetails.item(i);
                        String detailName = xmlDetailNode.getNodeName();
                        //Zeit
                        if (detailName.equalsIgnoreCase("time")) {
                            try {
                                String strDateTime = xmlDetailNode.getTextContent();
                                if (strDateTime != null) {
                                    //Hinweis: Hier eine kleine Ausnahme: Zeiten können andere Trennzeichen besitzen, als für
                                    //das Format vorgesehen. Deshalb hier ein Hilfsknecht, der dann das passende Format setzt.
                                    SimpleDateFormat formatter;
                                    // Times with a dot carry fractional seconds and need the
                                    // formatter that accepts them; other times use the plain UTC
                                    // format. A parse failure only prints and leaves Created null.
                                    if (strDateTime.contains("."))
                                        formatter = Util.UTCSimpleDateFormat_WithSecondDigits();
                                    else
                                        formatter = Util.UTCSimpleDateFormat();
                                    pp.Created = formatter.parse(strDateTime.trim());
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (DOMException e) {
                                e.printStackTrace();
                            } catch (java.text.ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        //Name
                        if (detailName.equalsIgnoreCase("name"))
                        {
                            pp.Name = xmlDetailNode.getTextContent();
                        }
                        //Desc
                        if (detailName.equalsIgnoreCase("desc"))
                            pp.Description = xmlDetailNode.getTextContent();
                        //Sym
                        if (detailName.equalsIgnoreCase("sym")){
                            try {
                                pp.Symbol = Integer.parseInt(xmlDetailNode.getTextContent());
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                    //Namen korrigieren, wenn nötig
                    if(pp.Name.length()==0)
                        pp.Name=String.format("%06d",iTrackPoint+1);
                    //Aus den Attributen holen
                    try {
                        // A point whose lat or lon is missing, or whose value Double.parseDouble
                        // rejects, is skipped through continue. It is not added and lastPoint
                        // stays on the previous point, so the next point's distance is measured
                        // from the last accepted one.
                        if (attributes.getNamedItem("lat") == null) continue;
                        if (attributes.getNamedItem("lon") == null) continue;
                        String strLatitude = attributes.getNamedItem("lat").getTextContent();
                        Double latitude = Double.parseDouble(strLatitude);
                        String strLongitude = attributes.getNamedItem("lon").getTextContent();
                        Double longitude = Double.parseDouble(strLongitude);
                        pp.setGeoPoint(new GeoPoint(latitude, longitude));
                    }
                    catch (NumberFormatException ex)
                    {
                        continue;
                    }
                    //Tour zuweisen
                    pp.TrackOrRouteGuid=newTrack.Guid;
                    //Distance ermitteln
                    if (lastPoint!=null)
                        pp.Distance = MyApplication.dbNavPro.getDistanceBetweenPosPoints(lastPoint,pp);
                    //Einfügen
                    ppList.add(pp);
                    lastPoint = pp;
                }
            }
            instream.close();
        }
        catch (ParserConfigurationException ex)
        {
            ex.printStackTrace();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (SAXException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        //Tracks einfügen
        int countTracksInserted = MyApplication.dbNavPro.importTrackOrRouteList(trackList);
        if (countTracksInserted<=0)
            return 0;
        //Punkte einfügen
        MyApplication.dbNavPro.importPosPointList(ppList);
        //Werte aktualisieren
        for (TrackOrRouteTbl trk:trackList)
          trk.updateTrackValues(false);
        return countTracksInserted;
    }

    /**
     * Works like importTrackPointListFromGPX but over rtept: every rtept in the document becomes
     * one point with type id 6 in a flat list, which is returned without being stored. Each
     * point's order is its index among all rtept elements in the document. With two rte elements
     * of 3 points each, the orders run 0 to 5 across both.
     */
    static List<PosPointTbl> importRoutePointListFromGPX(String Filename){

        //Route erzeugen
        List<PosPointTbl> routePointList = new ArrayList<PosPointTbl>();
        PosPointTbl lastPoint = null;

        //Parser vorbereiten
        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        Element entries = null;
        NodeList rtePoints = null;

        //Parsen
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            //Parser unterstützt diese Features nicht
        }
        try
        {
            File xmlDocument = new File(Filename);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream instream = new FileInputStream(xmlDocument);
            doc = docBuilder.parse(instream);
            entries = doc.getDocumentElement();
            rtePoints= entries.getElementsByTagName("rtept");

            //Auslesen

            for (int pos = 0; pos< rtePoints.getLength(); pos++)
            {
                //Node holen
                Node xmlNode = rtePoints.item(pos);
                if (xmlNode == null)
                    continue;
                NamedNodeMap attributes = xmlNode.getAttributes();
                if (attributes == null)
                    continue;
                //Koords
                String strLatitude= attributes.getNamedItem("lat").getTextContent();
                Double latitude =  Double.parseDouble(strLatitude);
                String strLongitude= attributes.getNamedItem("lon").getTextContent();
                Double longitude =  Double.parseDouble(strLongitude);
                //Details
                Date created = null;
                String name="";
                int symbol=0;
                //Details der Node holen
                NodeList details = xmlNode.getChildNodes();
                for(int iDetail=0;iDetail<details.getLength();iDetail++)
                {
                    Node xmlDetailNode =  details.item(iDetail);
                    String detailName= xmlDetailNode.getNodeName();
                    //Zeit
                    if (detailName.equalsIgnoreCase("time")){
                        try {
                            String strDateTime = xmlDetailNode.getTextContent();
                            if (strDateTime != null) {
                                // Only the plain UTC format is used for route point times here,
                                // with no fractional-second variant.
                                SimpleDateFormat formatter = Util.UTCSimpleDateFormat();
                                created = formatter.parse(strDateTime.trim());
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (DOMException e) {
                            e.printStackTrace();
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    //Name
                    if (detailName.equalsIgnoreCase("name"))
                        name = xmlDetailNode.getTextContent();
                    //Sym
                    if (detailName.equalsIgnoreCase("sym")){
                        try {
                            symbol=Integer.parseInt(xmlDetailNode.getTextContent());
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                //Bereiten eintragen
                PosPointTbl pp = PosPointTbl.createTrackPoint(name, null);
                // pos is the index in the document-wide rtept list, so the order is global, not
                // per route.
                pp.setOrder(pos);
                pp.setGeoPoint(new GeoPoint(latitude,longitude));
                if (lastPoint!=null)
                    pp.Distance = MyApplication.dbNavPro.getDistanceBetweenPosPoints(lastPoint,pp);
                pp.Created=created;
                pp.Symbol=symbol;
                // 6 is the type id this file uses for route points, matching
                // importRouteListFromGPX and the query in exportRouteListToGpx.
                pp.PosPointTypeId=6;
                routePointList.add(pp);
                lastPoint= pp;
            }
            instream.close();

        }
        catch (ParserConfigurationException ex)
        {
            ex.printStackTrace();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (SAXException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        // Never null; on a parse error it holds the points read before the failure.
        return routePointList;
    }

    /**
     * Creates one route per rte element with a random GUID, name, description and time, plus one
     * point per rtept that is a direct child of that rte. Points are built with their own random
     * GUID and type id 6, and get no fallback name when they have none. Storage follows the track
     * importer: routes first, points only when more than zero routes were inserted, then
     * updateTrackValues on each route. The route count is returned, or 0.
     */
    public static int importRouteListFromGPX(String Filename){
        //Route erzeugen
        List<TrackOrRouteTbl> routeList = new ArrayList<TrackOrRouteTbl>();
        List<PosPointTbl> ppList = new ArrayList<PosPointTbl>();

        //Parser vorbereiten
        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        Element entries = null;

        NodeList routePoints= null;

        //Parsen
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            //Parser unterstützt diese Features nicht
        }
        try
        {
            File xmlDocument = new File(Filename);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream instream = new FileInputStream(xmlDocument);
            doc = docBuilder.parse(instream);
            entries = doc.getDocumentElement();
            NodeList rteNodes = entries.getElementsByTagName("rte");

            //Auslesen
            for (int pos = 0; pos< rteNodes.getLength(); pos++) {
                //Node holen
                Node xmlNode = rteNodes.item(pos);
                //Details der Node holen
                NodeList details = xmlNode.getChildNodes();
                //Route erzeugen
                String guid = UUID.randomUUID().toString();
                // A new UUID per rte on every call, so repeated imports of one file yield routes
                // with different GUIDs.
                TrackOrRouteTbl newRoute = new TrackOrRouteTbl(guid);
                newRoute.PosPointTypeId = 6;
                for (int iDetail = 0; iDetail < details.getLength(); iDetail++) {
                    Node xmlDetailNode = details.item(iDetail);
                    String detailName = xmlDetailNode.getNodeName();
                    //Name
                    if (detailName.equalsIgnoreCase("name"))
                        newRoute.Name = xmlDetailNode.getTextContent();
                    //Desc
                    if (detailName.equalsIgnoreCase("desc"))
                        newRoute.Description = xmlDetailNode.getTextContent();
                    //Zeit
                    if (detailName.equalsIgnoreCase("time")) {
                        try {
                            String strDateTime = xmlDetailNode.getTextContent();
                            if (strDateTime != null) {
                                SimpleDateFormat formatter = Util.UTCSimpleDateFormat();
                                newRoute.Created = formatter.parse(strDateTime.trim());
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (DOMException e) {
                            e.printStackTrace();
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //Name korrigieren, wenn leer
                if (TextUtils.isEmpty(newRoute.Name))
                    newRoute.Name = "Route import " + stringhelper.Date2Txt(new Date());
                //In die Liste einfügen
                routeList.add(newRoute);
                //Route Points auslesen
                routePoints = entries.getElementsByTagName("rtept");

                // lastPoint is reset per route, so the first point of each route keeps the
                // Distance its constructor leaves it.
                PosPointTbl lastPoint = null;
                for (int iRoutePoint = 0; iRoutePoint < routePoints.getLength(); iRoutePoint++) {
                    //Node holen
                    Node rtepoint = routePoints.item(iRoutePoint);
                    //Kontrollieren, ob der Punkt der Route gehört
                    if(!(rtepoint.getParentNode()== xmlNode))
                        continue;

                    //Details der Route-Point-Node holen
                    NodeList ppdetails = rtepoint.getChildNodes();
                    NamedNodeMap attributes = rtepoint.getAttributes();
                    //PosPoint erzeugen
                    String rteptGuid = UUID.randomUUID().toString();
                    // Each route point gets its own random GUID through the constructor, with an
                    // empty name that stays empty when the rtept has no name element.
                    PosPointTbl pp = new PosPointTbl(rteptGuid,"");
                    pp.TrackOrRouteGuid = newRoute.Guid;
                    pp.PosPointTypeId=6;
                    // Created starts null, so a route point without a readable time keeps null.
                    pp.Created=null;
                    for (int i = 0; i < ppdetails.getLength(); i++) {
                        Node xmlDetailNode = ppdetails.item(i);
                        String detailName = xmlDetailNode.getNodeName();
                        //Zeit
                        if (detailName.equalsIgnoreCase("time")) {
                            try {
                                String strDateTime = xmlDetailNode.getTextContent();
                                if (strDateTime != null) {
                                    //Hinweis: Hier eine kleine Ausnahme: Zeiten können andere Trennzeichen besitzen, als für
                                    //das Format vorgesehen. Deshalb hier ein Hilfsknecht, der dann das passende Format setzt.
                                    SimpleDateFormat formatter;
                                    // A dot in the time marks fractional seconds and selects the
                                    // matching formatter; a parse failure only prints and leaves
                                    // Created null.
                                    if (strDateTime.contains("."))
                                        formatter = Util.UTCSimpleDateFormat_WithSecondDigits();
                                    else
                                        formatter = Util.UTCSimpleDateFormat();
                                    pp.Created = formatter.parse(strDateTime.trim());
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (DOMException e) {
                                e.printStackTrace();
                            } catch (java.text.ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        //Name
                        if (detailName.equalsIgnoreCase("name"))
                        {
                            pp.Name = xmlDetailNode.getTextContent();
                        }
                        //Desc
                        if (detailName.equalsIgnoreCase("desc"))
                            pp.Description = xmlDetailNode.getTextContent();
                        //Sym
                        if (detailName.equalsIgnoreCase("sym")){
                            try {
                                pp.Symbol = Integer.parseInt(xmlDetailNode.getTextContent());
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                    //Aus den Attributen holen
                    try {
                        // A point with a missing or unparsable lat or lon is skipped. lastPoint
                        // then stays on the last accepted point, which is also the base for the
                        // next distance.
                        if (attributes.getNamedItem("lat") == null) continue;
                        if (attributes.getNamedItem("lon") == null) continue;
                        String strLatitude = attributes.getNamedItem("lat").getTextContent();
                        Double latitude = Double.parseDouble(strLatitude);
                        String strLongitude = attributes.getNamedItem("lon").getTextContent();
                        Double longitude = Double.parseDouble(strLongitude);
                        pp.setGeoPoint(new GeoPoint(latitude, longitude));
                    }
                    catch (NumberFormatException ex)
                    {
                        continue;
                    }
                    //Tour zuweisen
                    pp.TrackOrRouteGuid = newRoute.Guid;
                    //Distance ermitteln
                    if (lastPoint!=null)
                        pp.Distance = MyApplication.dbNavPro.getDistanceBetweenPosPoints(lastPoint,pp);
                    //Einfügen
                    ppList.add(pp);
                    lastPoint = pp;
                }
            }
            instream.close();
        }
        catch (ParserConfigurationException ex)
        {
            ex.printStackTrace();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (SAXException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        //Routen einfügen
        int countRoutesInserted = MyApplication.dbNavPro.importTrackOrRouteList(routeList);
        if (countRoutesInserted<=0)
            return 0;
        //Punkte einfügen
        MyApplication.dbNavPro.importPosPointList(ppList);
        //Werte aktualisieren
        for (TrackOrRouteTbl route:routeList)
            route.updateTrackValues(false);
        return countRoutesInserted;
    }

    /**
     * Writes each given point as a wpt with name, description, symbol, type id and UTC time,
     * wrapped in the GPX header and footer, and returns the text without writing any file. A null
     * or empty list throws IllegalArgumentException before anything is built. Every point must
     * return a non-null getGeoPoint() and have a non-null Created, since both are dereferenced.
     */
    public static String exportWayPointListToGpx(List<PosPointTbl> wayPointList) throws
            IllegalArgumentException
    {
        if (wayPointList == null) {
            throw new IllegalArgumentException("WayPoints may not be null.");
        }
        if (wayPointList.size() == 0) {
            throw new IllegalArgumentException("WayPoints size == 0");
        }

        StringBuilder gpxExport = new StringBuilder();
        // The Formatter writes into gpxExport, so formatted pieces and plain appends land in the
        // same buffer in call order.
        Formatter formatter = new Formatter(gpxExport);

        // This locale is passed only to the coordinate lines. The other format calls use the
        // formatter's own locale, taken from the default when it was constructed.
        Locale locale = new Locale("en_US");

        // Append GPX header

        gpxExport.append("<?xml version=\"1.0\"?>");

        // Creator text that GPX_TAG's %s places into the root element's creator attribute.
        String metadata = "TrailChart - http://www.trailchart.example - Android Navigation App";
        formatter.format(GPX_TAG, metadata);

        for (PosPointTbl waypoint : wayPointList) {
            formatter.format(
                        locale,
                        GPX_TAG_WAYPOINT,
                        waypoint.getGeoPoint().getLatitude(),
                        waypoint.getGeoPoint().getLongitude());
            formatter.format(GPX_TAG_WAPOINT_NAME, esc(waypoint.Name));
            formatter.format(GPX_TAG_WAPOINT_DESC, esc(waypoint.Description));
            // Symbol and PosPointTypeId are ints rendered through %s as decimal text, for example
            // 7 and 5.
            formatter.format(GPX_TAG_WAPOINT_SYM, waypoint.Symbol);
            formatter.format(GPX_TAG_WAPOINT_TYPE, waypoint.PosPointTypeId);
            // The UTC string is built from Created's epoch milliseconds by
            // Util.convertTimestampToUTCString.
            formatter.format(GPX_TAG_WAPOINT_TIME, Util.convertTimestampToUTCString(waypoint.Created.getTime()));
            gpxExport.append(GPX_TAG_WAYPOINT_CLOSE);
        }

        // Closing a Formatter whose target is a StringBuilder leaves the builder usable, because
        // StringBuilder is not Closeable, so the footer can still be appended straight to it. Any
        // further formatter.format call would throw FormatterClosedException.
        formatter.close();

        // Append GPX footer
        gpxExport.append(GPX_TAG_CLOSE);

        return gpxExport.toString();
    }

    /**
     * For each track, loads its points with type id 5 from the database in ascending _id order and
     * writes them as one trk holding a single trkseg. Tracks without such points are left out
     * entirely. Null and empty lists both throw IllegalArgumentException with the same message.
     * Each written track and point needs a non-null Created and each point a non-null geo point.
     */
    public static String exportTrackListToGpx(List<TrackOrRouteTbl> trackList)
            throws IllegalArgumentException
    {
        if (trackList == null) {
            throw new IllegalArgumentException("Track may not be null");
        }

        if (trackList.size() == 0) {
            throw new IllegalArgumentException("Track may not be null");
        }

        StringBuilder gpxExport = new StringBuilder();
        Formatter formatter = new Formatter(gpxExport);
        Locale locale = new Locale("en_US");

        // Append GPX header
        gpxExport.append("<?xml version=\"1.0\"?>");
        String metadata = "TrailChart - http://www.trailchart.example - Android Navigation App";
        formatter.format(GPX_TAG, metadata);

        for (TrackOrRouteTbl track : trackList) {

            // Load the track points
            List<PosPointTbl> trackPoints =
                    MyApplication.dbNavPro.getListOfPosPoints(
                        track.Guid,
                        new int[]{5},
                        -1,
                        "_id ASC");
            // A null or empty point list skips the track. A list made only of such tracks yields a
            // gpx element with no trk inside.
            if (trackPoints == null)
                continue;
            if (trackPoints.size() == 0) continue;
            // Append track tag
            gpxExport.append(GPX_TAG_TRACK);
            formatter.format(GPX_TAG_TRACK_NAME, esc(track.Name));
            formatter.format(GPX_TAG_TRACK_DESCRIPTION, esc(track.Description));
            // The track's own time element is written before the segment, from the track's
            // Created.
            formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(track.Created.getTime()));
            // Append track segment tag
            gpxExport.append(GPX_TAG_TRACK_SEGMENT);

            for (PosPointTbl trackPoint : trackPoints) {
                // Points are written only when their TrackOrRouteGuid matches the track's GUID
                // ignoring case, so a stored GUID in different letter case still matches.
                if (trackPoint.TrackOrRouteGuid .equalsIgnoreCase(track.Guid) == false) continue;
                // Coordinates use the explicit locale; the four following lines use the
                // formatter's default locale.
                formatter.format(locale, GPX_TAG_TRACK_SEGMENT_POINT, trackPoint.getGeoPoint().getLatitude(), trackPoint.getGeoPoint().getLongitude());
                formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(trackPoint.Created.getTime()));
                formatter.format(GPX_TAG_TRACK_SEGMENT_POINT_TYPE, trackPoint.PosPointTypeId);
                formatter.format(GPX_TAG_TRACK_SEGMENT_POINT_NAME,esc(trackPoint.Name));
                formatter.format(GPX_TAG_TRACK_SEGMENT_POINT_DESC,esc(trackPoint.Description));
                gpxExport.append(GPX_TAG_TRACK_SEGMENT_POINT_CLOSE);
            }
            gpxExport.append(GPX_TAG_TRACK_SEGMENT_CLOSE);
            gpxExport.append(GPX_TAG_TRACK_CLOSE);
        }

        formatter.close();

        // Append GPX footer
        gpxExport.append(GPX_TAG_CLOSE);

        return gpxExport.toString();
    }

    /**
     * Writes the given points in list order as trkpt elements of one trkseg, with no name,
     * description or time for the whole sequence, and needs no database access. A null or empty
     * list throws IllegalArgumentException. Each point needs a non-null geo point and Created.
     */
    public static String exportTrackPointListToGpx(List<PosPointTbl> trackPointList)
            throws IllegalArgumentException
    {
        if (trackPointList == null) {
            throw new IllegalArgumentException("TrackPoints may not be null.");
        }

        if (trackPointList.size() == 0) {
            throw new IllegalArgumentException("TrackPoints size == 0");
        }
        StringBuilder gpxExport = new StringBuilder();
        Formatter formatter = new Formatter(gpxExport);
        Locale locale = new Locale("en_US");

        // Append GPX header
        gpxExport.append("<?xml version=\"1.0\"?>");

        String metadata = "TrailChart - http://www.trailchart.example - Android Navigation App";
        formatter.format(GPX_TAG, metadata);

        gpxExport.append(GPX_TAG_TRACK_SEGMENT);

        for (PosPointTbl trackPoint : trackPointList) {
            formatter.format(
                        locale,
                        GPX_TAG_TRACK_SEGMENT_POINT,
                        trackPoint.getGeoPoint().getLatitude(),
                        trackPoint.getGeoPoint().getLongitude());
            formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(trackPoint.Created.getTime()));
            formatter.format(GPX_TAG_TRACK_SEGMENT_POINT_TYPE, trackPoint.PosPointTypeId);
            formatter.format(GPX_TAG_TRACK_SEGMENT_POINT_NAME,esc(trackPoint.Name));
            formatter.format(GPX_TAG_TRACK_SEGMENT_POINT_DESC,esc(trackPoint.Description));
            gpxExport.append(GPX_TAG_TRACK_SEGMENT_POINT_CLOSE);
        }

        formatter.close();

        // Append GPX footer
        gpxExport.append(GPX_TAG_TRACK_SEGMENT_CLOSE);
        gpxExport.append(GPX_TAG_CLOSE);

        return gpxExport.toString();
    }

    /**
     * For each route, loads its points with type id 6 from the database ordered by the
     * WayPointOrder column and writes them as rtept directly inside one rte, since GPX routes have
     * no segments. Routes without such points are left out. Null and empty lists both throw
     * IllegalArgumentException with the same message. Routes and points need a non-null Created.
     */
    public static String exportRouteListToGpx(List<TrackOrRouteTbl> routeList)
            throws IllegalArgumentException
    {
        if (routeList == null) {
            throw new IllegalArgumentException("Route may not be null");
        }

        if (routeList.size() == 0) {
            throw new IllegalArgumentException("Route may not be null");
        }

        StringBuilder gpxExport = new StringBuilder();
        Formatter formatter = new Formatter(gpxExport);
        Locale locale = new Locale("en_US");

        // Append GPX header
        gpxExport.append("<?xml version=\"1.0\"?>");
        String metadata = "TrailChart - http://www.trailchart.example - Android Navigation App";
        formatter.format(GPX_TAG, metadata);

        for (TrackOrRouteTbl route : routeList) {

            // Load the route points
            List<PosPointTbl> routePoints =
                    MyApplication.dbNavPro.getListOfPosPoints(
                        route.Guid,
                        new int[]{6},
                        -1,
                        "WayPointOrder ASC");
            // A null or empty point list skips the route, so no empty rte element is written.
            if (routePoints == null)
                continue;
            if (routePoints.size() == 0) continue;
            // Append route tag
            gpxExport.append(GPX_TAG_RTE);

            formatter.format(GPX_TAG_RTE_NAME, esc(route.Name));
            formatter.format(GPX_TAG_RTE_DESCRIPTION, esc(route.Description));
            formatter.format(GPX_TAG_TIME,Util.convertTimestampToUTCString(route.Created.getTime()));

            for (PosPointTbl trackPoint : routePoints) {
                // Only points whose TrackOrRouteGuid equals the route's GUID, ignoring case, are
                // written.
                if (trackPoint.TrackOrRouteGuid .equalsIgnoreCase(route.Guid) == false) continue;
                formatter.format(locale, GPX_TAG_RTE_SEGMENT_POINT, trackPoint.getGeoPoint().getLatitude(), trackPoint.getGeoPoint().getLongitude());
                // Each route point carries its own time element, taken from its Created, which
                // therefore must be non-null.
                formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(trackPoint.Created.getTime()));
                formatter.format(GPX_TAG_RTE_SEGMENT_POINT_TYPE, trackPoint.PosPointTypeId);
                formatter.format(GPX_TAG_RTE_SEGMENT_POINT_NAME,esc(trackPoint.Name));
                formatter.format(GPX_TAG_RTE_SEGMENT_POINT_DESC,esc(trackPoint.Description));
                gpxExport.append(GPX_TAG_RTE_SEGMENT_POINT_CLOSE);
            }
            gpxExport.append(GPX_TAG_RTE_CLOSE);
        }

        formatter.close();

        // Append GPX footer
        gpxExport.append(GPX_TAG_CLOSE);

        return gpxExport.toString();
    }

    /**
     * Writes the given points in list order as rtept elements between header and footer, with no
     * route name or description, and needs no database access. A null or empty list throws
     * IllegalArgumentException. Each point needs a non-null geo point and Created.
     */
    public static String exportRoutePointListToGpx(List<PosPointTbl> routePointList)
            throws IllegalArgumentException
    {
        if (routePointList == null) {
            throw new IllegalArgumentException("RoutePoints may not be null.");
        }

        if (routePointList.size() == 0) {
            throw new IllegalArgumentException("RoutePoints size == 0");
        }
        StringBuilder gpxExport = new StringBuilder();
        Formatter formatter = new Formatter(gpxExport);
        Locale locale = new Locale("en_US");

        // Append GPX header
        gpxExport.append("<?xml version=\"1.0\"?>");

        String metadata = "TrailChart - http://www.trailchart.example - Android Navigation App";
        formatter.format(GPX_TAG, metadata);

        for (PosPointTbl routePoint : routePointList) {
            formatter.format(
                    locale,
                    GPX_TAG_RTE_SEGMENT_POINT,
                    routePoint.getGeoPoint().getLatitude(),
                    routePoint.getGeoPoint().getLongitude());
            formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(routePoint.Created.getTime()));
            formatter.format(GPX_TAG_RTE_SEGMENT_POINT_TYPE, routePoint.PosPointTypeId);
            formatter.format(GPX_TAG_RTE_SEGMENT_POINT_NAME,esc(routePoint.Name));
            formatter.format(GPX_TAG_RTE_SEGMENT_POINT_DESC,esc(routePoint.Description));
            gpxExport.append(GPX_TAG_RTE_SEGMENT_POINT_CLOSE);
        }

        // The builder stays usable after the formatter is closed, so the footer below is appended
        // directly to it.
        formatter.close();

        // Append GPX footer
        gpxExport.append(GPX_TAG_CLOSE);

        return gpxExport.toString();
    }

    /** Names and descriptions are XML-escaped, so that & or < in them keep the file well-formed. */
    static String esc(String text) {
        // TextUtils.htmlEncode turns "Hut & Lake <2>" into "Hut &amp; Lake &lt;2&gt;". A null text
        // is passed on as null, which the %s conversions then print as the word null.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

}
