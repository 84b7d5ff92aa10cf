// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An MMS client of one IEC 61850 server. This build has no MMS protocol stack: a connection
 * attempt reports Status_ServerConnecting and then Status_ServerDown, the model stays empty, and
 * every request to the server answers ClientRequest_Not_Connected. SCL files are read for real.
 */
public class Client {
  private final ClientConfiguration configuration = new ClientConfiguration();
  private final i61850RootNode model = new i61850RootNode();
  private volatile ClientEvents clientEvents;

  public ClientConfiguration GetConfiguration() {
    return configuration;
  }

  /** A null argument stops event delivery. */
  public void RegisterClientEvents(ClientEvents clientEvents) {
    this.clientEvents = clientEvents;
  }

  /**
   * Starts a connection attempt and returns; the outcome arrives on another thread through
   * ClientEvents.ClientConnectionStatus and the trace callback.
   */
  public ClientMMSErrorCode Connect() {
    String name = configuration.getName();
    String target = configuration.getServerIPAddress() + ":" + configuration.getServerPort();
    Thread attempt = new Thread(() -> {
      status(ConnectionStatus.Status_ServerConnecting);
      TMWBaseLibrary.trace(name, TMWBaseLibrary.TraceLevel.Trace_Error,
          "Connection to " + target + " failed: no MMS protocol stack in this build");
      status(ConnectionStatus.Status_ServerDown);
    }, "iec61850-connect-" + name);
    attempt.setDaemon(true);
    attempt.start();
    return ClientMMSErrorCode.Success;
  }

  private void status(ConnectionStatus status) {
    ClientEvents events = clientEvents;
    if (events != null) events.ClientConnectionStatus(this, status);
  }

  public void Disconnect() {
  }

  public boolean IsConnectionAliveAndReady() {
    return false;
  }

  public i61850RootNode Model() {
    return model;
  }

  public ClientMMSErrorCode ReadNodeBlocking(Node node) {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  public ClientMMSErrorCode WriteNode(Node node) {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  public ClientMMSErrorCode DoGI(ReportControl rpt) {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  public ClientMMSErrorCode EnableReportBlock(ReportControl rpt) {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  public ClientMMSErrorCode DisableReportBlock(ReportControl rpt) {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  /** Appends the server's directory entries to files; no server is reachable in this build. */
  public ClientMMSErrorCode FileDirectory(String serverFilePath, ArrayList<FileDirectoryInfo> files) {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  public ClientMMSErrorCode DownloadFile(String srcServerFilePath, String destClientFilePath) {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  public ClientMMSErrorCode UploadFile(String srcClientFilePath, String destServerFilePath) {
    return ClientMMSErrorCode.ClientRequest_Not_Connected;
  }

  /** The controllable points of the model read from the server; the model here stays empty. */
  public ArrayList<ClientControlPoint> GetControls() {
    return new ArrayList<>();
  }

  /**
   * Reads the server address of the chosen IED and access point from an SCL file: the IP address
   * and OSI parameters of its ConnectedAP. Returns false when the file cannot be read or names no
   * such IED or access point.
   */
  public boolean LoadFromSCL(String fileName, XMLReadOptions readOptions) {
    Document doc = parse(fileName);
    if (doc == null) return false;
    String ied = readOptions.getServerIEDName();
    String ap = readOptions.getServerAccessPointName();
    boolean iedFound = false;
    for (Element e : elements(doc.getDocumentElement(), "IED")) {
      iedFound |= ied.equals(e.getAttribute("name"));
    }
    if (!iedFound) return false;
    for (Element cap : elements(doc.getDocumentElement(), "ConnectedAP")) {
      if (ied.equals(cap.getAttribute("iedName")) && (ap.isEmpty() || ap.equals(cap.getAttribute("apName")))) {
        ClientSevenLayerAddress osi = configuration.GetSevenLayerAddress();
        for (Element p : elements(cap, "P")) {
          String v = p.getTextContent().trim();
          switch (p.getAttribute("type")) {
            case "IP" -> configuration.SetServerIPAddress(v);
            case "OSI-AP-Title" -> osi.SetServerAPTitle(v);
            case "OSI-AE-Qualifier" -> osi.SetServerAEQual(Integer.parseInt(v));
            case "OSI-PSEL" -> osi.SetServerPSel(v);
            case "OSI-SSEL" -> osi.SetServerSSel(v);
            case "OSI-TSEL" -> osi.SetServerTSel(v);
            default -> { }
          }
        }
        return true;
      }
    }
    return false;
  }

  /** Lists every access point that the SCL file's subnetworks connect. */
  public static boolean GetIEDConfigInfoFromSCL(String fileName, IEDConfigInfoArray iedConfigInfos) {
    Document doc = parse(fileName);
    if (doc == null) return false;
    for (Element subNetwork : elements(doc.getDocumentElement(), "SubNetwork")) {
      for (Element cap : elements(subNetwork, "ConnectedAP")) {
        iedConfigInfos.add(new IEDConfigInfo(cap.getAttribute("iedName"), cap.getAttribute("apName"),
            subNetwork.getAttribute("name")));
      }
    }
    return true;
  }

  private static Document parse(String fileName) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return f.newDocumentBuilder().parse(new File(fileName));
    } catch (Exception e) {
      TMWBaseLibrary.trace(null, TMWBaseLibrary.TraceLevel.Trace_Error, "Cannot read SCL file " + fileName + ": " + e);
      return null;
    }
  }

  private static List<Element> elements(Element parent, String localName) {
    NodeList nl = parent.getElementsByTagNameNS("*", localName);
    List<Element> list = new ArrayList<>(nl.getLength());
    for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
    return list;
  }
}
