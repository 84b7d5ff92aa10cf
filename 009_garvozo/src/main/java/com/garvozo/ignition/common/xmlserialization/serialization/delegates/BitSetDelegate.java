/*
 * Encodes a BitSet as the leaf element bitset. The text form is 0 and 1 characters from bit 0
 * upward. The binary form is a count of 64-bit units followed by those units as longs. Both forms
 * stop at length(), one past the highest set bit.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;
import java.util.BitSet;

public class BitSetDelegate extends AbstractEncoderDelegate<BitSet>
{

	public BitSetDelegate()
	{
		super("bitset");
	}

	public Encoder newEncoder(BitSet object)
	{
		return new BitSetEncoder(object);
	}	
	
	public static class BitSetEncoder implements Encoder
	{
		BitSet set;
		
		public BitSetEncoder(BitSet set)
		{
			this.set = set;
		}

		public void objectToString(Writer out, XMLSerializationContext context)
				throws IOException
		{
			// Trailing clear bits are not written: bits 0 and 2 set give "101", and an empty set
			// writes nothing.
			for(int i=0;i < set.length();i++)
			{
				out.write(set.get(i)? "1" : "0");
			}	
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable)
				throws IOException
		{
			int nBits = set.length();
			// The count is rounded up, so 65 bits need 2 units. getBinaryLength repeats this count
			// and must stay in step with it.
			int units = nBits / 64;
			if (nBits % 64 > 0)
				units++;
			
			out.writeInt(units);
			for(int u=0;u < units;u++)
			{
				long value = 0;
				for(int i=0;i < 64;i++)
				{
					int index = u * 64 + i;
					if (set.get(index))
						value |= (1L << i);
				}
				out.writeLong(value);
			}
		}

		public int getBinaryLength()
		{
			int nBits = set.length();
			int units = nBits / 64;
			if (nBits % 64 > 0)
				units++;
			
			// 4 bytes for the unit count plus 8 per long, e.g. 65 bits give 4 + 16 = 20.
			return 4 + (units * 8);			
		}
	}
}
