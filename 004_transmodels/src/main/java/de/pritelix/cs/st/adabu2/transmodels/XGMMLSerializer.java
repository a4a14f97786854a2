/*
 * Writes a transitive object model as an XGMML XML document by sending SAX events to a
 * TransformerHandler. serializeModel sets up the handler for indented ISO-8859-1 output and opens
 * a directed graph element that holds the model's class name and object id. serializeGraph then
 * writes all nodes first and all edges after them. Nodes carry one att child per heap-path field
 * value, and edges carry one att child per method invocation. The handler needs its result set and
 * startDocument called before any element event, and endDocument after the graph element is
 * closed.
 */
package de.pritelix.cs.st.adabu2.transmodels;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XGMMLSerializer {

	/**
	 * SAX attribute type given to every attribute written by this class; it is public and not
	 * final, so assigning it changes all later output.
	 */
	public static String ATT_TYPE_STRING = "CDATA";

	/**
	 * Writes an empty att element, e.g. name "className" and value "Foo" give an att element with
	 * name="className" and value="Foo"; callers place it inside the currently open graph, node or
	 * edge element.
	 */
	public static void addXGMMLAttribute(final TransformerHandler handler,
			final String name, final String value) throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "", "name", ATT_TYPE_STRING, name);
		attributes.addAttribute("", "", "value", ATT_TYPE_STRING, value);
		handler.startElement("", "", "att", attributes);
		handler.endElement("", "", "att");
	}

	/**
	 * Writes the node's field values in the key set order of its state's field map, each as an att
	 * named by the heap path string with the value's string as its value.
	 */
	public static void serializeNode(final TransformerHandler handler,
			final GraphNode<TransitiveObjectState, MethodInvocationSet> node,
			int nodeId) throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "", "id", ATT_TYPE_STRING, Integer
				.toString(nodeId));
		handler.startElement("", "", "node", attributes);
		TransitiveObjectState state = node.getData();
		for (HeapPath path : state.getFieldValues().keySet()) {
			Value value = state.getFieldValue(path);
			addXGMMLAttribute(handler, path.toString(), value.toString());
		}
		handler.endElement("", "", "node");
	}

	public static void serializeGraph(final TransformerHandler handler,
			final Graph<TransitiveObjectState, MethodInvocationSet> graph)
			throws SAXException {
		// Ids follow getNodes iteration order starting at 0, e.g. three nodes get 0, 1 and 2; all
		// are assigned before any edge is written so both ends of each edge can be looked up.
		HashMap<GraphNode<TransitiveObjectState, MethodInvocationSet>, Integer> nodeToIdMapping = new HashMap<GraphNode<TransitiveObjectState, MethodInvocationSet>, Integer>();
		int idCounter = 0;
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : graph
				.getNodes()) {
			nodeToIdMapping.put(node, idCounter);
			++idCounter;
		}

		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : graph
				.getNodes()) {
			Integer nodeId = nodeToIdMapping.get(node);
			serializeNode(handler, node, nodeId);
		}

		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : graph
				.getEdges()) {
			Integer startNodeId = nodeToIdMapping.get(edge.getStartNode());
			Integer endNodeId = nodeToIdMapping.get(edge.getEndNode());
			serializeEdge(handler, edge, startNodeId, endNodeId);
		}

	}

	/**
	 * The source and target ids come from the mapping built in serializeGraph; each invocation of
	 * the edge becomes an att named "invocation".
	 */
	private static void serializeEdge(final TransformerHandler handler,
			final GraphEdge<TransitiveObjectState, MethodInvocationSet> edge,
			final Integer startNodeId, final Integer endNodeId)
			throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "", "source", ATT_TYPE_STRING, startNodeId
				.toString());
		attributes.addAttribute("", "", "target", ATT_TYPE_STRING, endNodeId
				.toString());
		handler.startElement("", "", "edge", attributes);
		for (MethodInvocation invocation : edge.getData().getInvocations()) {
			addXGMMLAttribute(handler, "invocation", invocation.toString());
		}
		handler.endElement("", "", "edge");

	}

	public static void serializeModel(final OutputStream outputStream,
			final TransitiveObjectModel model)
			throws TransformerConfigurationException, SAXException, IOException {
		// Bytes are encoded as ISO-8859-1, the same encoding declared to the transformer below, so
		// the XML declaration matches the actual bytes.
		OutputStreamWriter writer = new OutputStreamWriter(outputStream, "ISO-8859-1");
		PrintWriter out = new PrintWriter(writer);

		StreamResult streamResult = new StreamResult(out);
		SAXTransformerFactory transformerFactory = (SAXTransformerFactory) TransformerFactory
				.newInstance();
		TransformerHandler handler = transformerFactory
				.newTransformerHandler();

		// The handler's transformer is used here only to set output properties for the serialized
		// XML.
		Transformer serializer = handler.getTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");
		serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
				"http://www.cs.rpi.edu/~puninj/XGMML/xgmml.dtd");

		// Specify how transform result (XML) is to be stored
		handler.setResult(streamResult);

		handler.startDocument();

		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "", "directed", ATT_TYPE_STRING, "1");
		// RootNode "0" names the id that serializeGraph gives to the first node returned by
		// getNodes.
		attributes.addAttribute("", "", "RootNode", ATT_TYPE_STRING, "0");
		handler.startElement("", "", "graph", attributes);

		addXGMMLAttribute(handler, "className", model.getClassName());
		addXGMMLAttribute(handler, "objectId", Integer.toString(model
				.getObjectId()));

		// Nodes and edges go inside the graph element, after its className and objectId att
		// children.
		serializeGraph(handler, model.getModel());

		handler.endElement("", "", "graph");
		handler.endDocument();
		// PrintWriter keeps write errors to itself, so they are asked for here. Flush before
		// close. Closing the writer also closes the caller's output stream.
		if (out.checkError()) {
			throw new IOException("Unable to write the XGMML document");
		}
		writer.flush();
		writer.close();

	}
}
