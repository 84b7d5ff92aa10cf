/*
 * Serializes a BasicTranslationPackage as a generic object element whose children are recorded
 * method calls: one setKeyHashRule call, one addTerm call per available key, then one
 * addTranslation call per stored translation. The three Method handles are looked up once by
 * reflection in the constructor and shared by every serialize call on the instance.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.KeyHashRule;
import com.garvozo.ignition.common.i18n.translation.Translation;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;

public class BasicTranslationPackageDelegate extends DefaultObjectSerializationDelegate {

	Method addTransMethod;
	Method addTermMethod;
	Method setKeyHashRuleMethod;
	
	public BasicTranslationPackageDelegate() {
		// If a method is missing or renamed, the delegate fails with a RuntimeException when it is
		// constructed, not on its first use.
		try {
			addTransMethod = BasicTranslationPackage.class.getMethod("addTranslation", String.class, Locale.class, String.class);
			addTermMethod = BasicTranslationPackage.class.getMethod("addTerm", String.class);
			setKeyHashRuleMethod = BasicTranslationPackage.class.getMethod("setKeyHashRule", KeyHashRule.class);
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
		
		Element elm = startObject(context, obj);
		BasicTranslationPackage pkg = (BasicTranslationPackage)obj;
		
		elm.addChild(writeCall(context, setKeyHashRuleMethod, pkg.getKeyHashRule()));
		
		// Terms are written before translations, so every addTerm child comes before any
		// addTranslation child in document order.
		for (String s: pkg.getAvailableKeys()) {
			elm.addChild(writeCall(context, addTermMethod, s));
		}
		
		Iterator<Translation> itr = pkg.getAllTranslations();
		while( itr.hasNext() ) {
			Translation t = itr.next();
			elm.addChild(writeCall(context, addTransMethod, t.getSourceTerm(), t.getLocale(), t.getTranslation()));
		}
		
		return elm;
	}

}
