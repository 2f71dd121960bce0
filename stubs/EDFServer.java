/*
 * Stand-in for the EDF server, which can't be had here: a small SOAP endpoint that
 * takes the rpc/encoded edfSubmit(arg1 = activation code, arg2 = T_EDFData[]) call as
 * Apache Axis 1.4 sends it, prints what it received and answers edfSubmitResponse.
 * JDK only. Run: java stubs/EDFServer.java [port]   (default 8089, path /edf/services/EDFService)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EDFServer {
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String PATH = "/edf/services/EDFService";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, EDFServer::handle);
        server.start();
        System.out.println("EDF server stand-in listening on http://127.0.0.1:" + port + PATH);
    }

    static void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer;
            int status = 200;
            try {
                answer = submit(body);
            } catch (Exception e) {
                status = 500;
                answer = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
                        + escape(e.getMessage()) + "</faultstring></soapenv:Fault>");
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** Reads one edfSubmit call, prints it and returns the response envelope. */
    static String submit(byte[] body) throws Exception {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new Exception("Cannot read the request: " + e.getMessage());
        }
        Element soapBody = child(doc.getDocumentElement(), "Body");
        if (soapBody == null) {
            throw new Exception("Cannot read the request: no SOAP Body");
        }
        // rpc/encoded: the call is the first child of the Body, the multiRefs follow it
        Map<String, Element> multiRefs = new HashMap<>();
        Element call = null;
        for (Element e : children(soapBody)) {
            if (call == null) {
                call = e;
            } else if (e.hasAttribute("id")) {
                multiRefs.put(e.getAttribute("id"), e);
            }
        }
        if (call == null || !"edfSubmit".equals(call.getLocalName())) {
            throw new Exception("Unknown operation: " + (call == null ? "none" : call.getLocalName())
                    + " (expected edfSubmit)");
        }
        Element arg1 = child(call, "arg1");
        Element arg2 = child(call, "arg2");
        if (arg1 == null || arg2 == null) {
            throw new Exception("edfSubmit needs arg1 (activation code) and arg2 (T_EDFData[])");
        }
        String activationCode = text(arg1, multiRefs);
        StringBuilder printed = new StringBuilder();
        for (Element data : children(resolve(arg2, multiRefs))) {
            data = resolve(data, multiRefs);
            Element jobID = child(data, "jobID");
            printed.append("EDF submission: activation code ").append(activationCode)
                    .append(", job ID ").append(jobID == null ? null : text(jobID, multiRefs)).append('\n');
            Element values = child(data, "values");
            if (values != null) {
                for (Element value : children(resolve(values, multiRefs))) {
                    value = resolve(value, multiRefs);
                    Element scanDetail = child(value, "scanDetail");
                    Element v = child(value, "value");
                    if (scanDetail == null || v == null) {
                        throw new Exception("A T_EDFValues needs scanDetail and value");
                    }
                    printed.append(text(scanDetail, multiRefs)).append(" = ").append(text(v, multiRefs)).append('\n');
                }
            }
        }
        System.out.print(printed);
        System.out.flush();
        return envelope("<ns1:edfSubmitResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:ns1=\"" + escape(call.getNamespaceURI()) + "\"/>");
    }

    static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV
                + "\"><soapenv:Body>" + content + "</soapenv:Body></soapenv:Envelope>";
    }

    /** An element with href="#id" stands for the multiRef of that id. */
    static Element resolve(Element e, Map<String, Element> multiRefs) throws Exception {
        String href = e.getAttribute("href");
        if (href.startsWith("#")) {
            Element target = multiRefs.get(href.substring(1));
            if (target == null) {
                throw new Exception("No multiRef for href " + href);
            }
            return target;
        }
        return e;
    }

    static String text(Element e, Map<String, Element> multiRefs) throws Exception {
        Element r = resolve(e, multiRefs);
        return "true".equals(r.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) ? null : r.getTextContent();
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element parent, String localName) {
        for (Element e : children(parent)) {
            if (localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
