/*
 * Writes a tree of Element objects as indented XML text to a Writer. writeElement emits the XML
 * declaration with the given encoding name and then the root. writeBaseElement recurses through
 * the children, and writeSubElement adds tab indentation and a newline for each child. Attribute
 * values and bodies are written by their Encoder's objectToString, and the context supplies
 * reference ids. The indent counter is state shared across the whole recursion: it is raised
 * before a child list and lowered after it.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Serializes a set of elements into XML
 */
public class XMLWriter implements SerializationWriter
{
	/**
	 * Current nesting depth in tabs; it never drops below zero because indentDec guards it.
	 */
	private int indent = 0;
	private Writer out;
	private String encoding;
	
	public XMLWriter(Writer out,String encoding)
	{
		this.out = out;
		this.encoding = encoding;
	}
	
	private void writeHead() throws IOException
	{
		out.write("<?xml version=\"1.0\" encoding=\"");
		out.write(encoding);
		out.write("\"?>\n");
	}
	
	public void writeElement(XMLSerializationContext context,Element elm) throws IOException
	{
		// The declaration is written on every call, so calling this for a nested element would
		// repeat it mid-document; nested elements go through writeSubElement.
		writeHead();
		
		writeBaseElement(context,elm);
		out.write("\n");
	}
	
	public void writeSubElement(XMLSerializationContext context,Element elm)
		throws IOException
	{
		indent();
		writeBaseElement(context,elm);
		
		out.write("\n");
	}
	
	private void writeBaseElement(XMLSerializationContext context,Element elm)
		throws IOException
	{
		// A negative ref means no id attribute is written; a non-negative one becomes id="ref".
		int ref = context.getRefForElement(elm);
		
		out.write("<");		
		writeElementName(elm);
		
		if (ref >= 0)
		{
			assert(elm.getObject() != null);
			out.write(" id=\"");
			out.write(Integer.toString(ref));
			out.write("\"");
		}
		
		List<Element.Attribute> attributes = elm.getAttributes();
		List<Element>   children = elm.getChildren();
		Encoder body = elm.getBody();
		
		if (attributes != null)
		{
			for(Element.Attribute attr : attributes)
			{
				out.write(" ");
				out.write(attr.getName());
				out.write("=\"");
				// Only the quotes are written here; any escaping of the value is left to the
				// attribute's Encoder.
				attr.getValue().objectToString(out,context);
				out.write("\"");
			}
		}
		
		// No body and no children gives a self-closing tag, e.g. <true/>.
		if (body == null && elm.getChildCount() == 0)
		{
			out.write("/>");
		}
		else
		{			
			out.write(">");
		
			if (body != null)
			{
				body.objectToString(out,context);
			}
			else if (children.size() == 1 && children.get(0).getChildCount() == 0)
			{
				// A lone childless child is written inline with no newline or indent, e.g.
				// <a><b/></a>.
				writeBaseElement(context,children.get(0));
			}
			else
			{
				out.write("\n");
				
				// Any other child list goes one tab deeper with each child on its own line, and
				// the closing tag is indented back to this element's depth.
				indentInc();
				for(Element child : children)
				{					
					writeSubElement(context,child);
				}
				indentDec();
				indent();
			}
			out.write("</");
			writeElementName(elm);
			out.write(">");
		}
	}
	
	protected void writeElementName(Element elm)
		throws IOException
	{
		out.write(elm.getName());
		// A sub-name is joined with a hyphen, so name x and sub-name y give the tag x-y.
		if (elm.getSubName() != null)
		{
			out.write("-");
			out.write(elm.getSubName());
		}
	}
	
	void indentInc()
	{
		indent++;
	}
	
	void indentDec()
	{
		if (indent > 0)
			indent--;
	}
	
	void indent()
		throws IOException
	{
		for(int i=0;i < indent;i++)
			out.write("\t");
	}		
}
