/*
 * Shows JVM memory figures from the platform MXBeans. A heap and non-heap table from MemoryMXBean
 * is repainted by an Ajax timer, and there is one row per memory pool from MemoryPoolMXBean. Both
 * tables use CompoundPropertyModel, so each label id is a property path such as
 * heapMemoryUsage.used. BytesLabel renders the resulting long values as formatted byte sizes. The
 * pool list is added to the panel rather than to the timed container, so it refreshes only when
 * the whole panel renders.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.common.FormatUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;
import java.util.Locale;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.util.time.Duration;

/**
 * Display a breakdown of the JVM's memory spaces. Uses
 * Ajax to update every second.
 *
 */
@SuppressWarnings("serial")
public class MemoryDashboard extends Panel {

	public MemoryDashboard(String id) {
		super(id);
		
		// The bean is reloaded each request. Child labels without their own model resolve their id
		// as a property path against it.
		WebMarkupContainer memBeanTable = new WebMarkupContainer("memoryBean", new CompoundPropertyModel(new LoadableDetachableModel<MemoryMXBean>() {
			@Override
			protected MemoryMXBean load() {
				return ManagementFactory.getMemoryMXBean();
			}
		}));
		
		memBeanTable.setOutputMarkupId(true);
		// Each tick re-renders the container, and the property lookups fetch a fresh MemoryUsage
		// snapshot.
		memBeanTable.add(new AjaxSelfUpdatingTimerBehavior(Duration.ONE_SECOND));
		
		add(memBeanTable);
		
		// "heapMemoryUsage.init" resolves to getHeapMemoryUsage().getInit(). Per MemoryUsage, init
		// and max are -1 when undefined, and that value reaches formatByteSize unchanged.
		memBeanTable.add(new BytesLabel("heapMemoryUsage.init"));
		memBeanTable.add(new BytesLabel("heapMemoryUsage.used"));
		memBeanTable.add(new BytesLabel("heapMemoryUsage.committed"));
		memBeanTable.add(new BytesLabel("heapMemoryUsage.max"));
		
		memBeanTable.add(new BytesLabel("nonHeapMemoryUsage.init"));
		memBeanTable.add(new BytesLabel("nonHeapMemoryUsage.used"));
		memBeanTable.add(new BytesLabel("nonHeapMemoryUsage.committed"));
		memBeanTable.add(new BytesLabel("nonHeapMemoryUsage.max"));
		
		
		ListView<MemoryPoolMXBean> poolBeans = new ListView<MemoryPoolMXBean>("poolBeans", new LoadableDetachableModel<List<MemoryPoolMXBean>>() {
			@Override
			protected List<MemoryPoolMXBean> load() {
				return ManagementFactory.getMemoryPoolMXBeans();
			}
		}) {
			@Override
			protected void populateItem(ListItem<MemoryPoolMXBean> item) {
				// Resolves to the pool bean's getName() through the item's compound model.
				item.add(new Label("name"));

				// usage is the pool's current MemoryUsage; peakUsage below is the peak recorded
				// for the pool.
				item.add(new BytesLabel("usage.init"));
				item.add(new BytesLabel("usage.used"));
				item.add(new BytesLabel("usage.committed"));
				item.add(new BytesLabel("usage.max"));
				
				item.add(new BytesLabel("peakUsage.init"));
				item.add(new BytesLabel("peakUsage.used"));
				item.add(new BytesLabel("peakUsage.committed"));
				item.add(new BytesLabel("peakUsage.max"));
				
				// The item's own tag is omitted, so only its child labels are written into the
				// markup.
				item.setRenderBodyOnly(true);
			}
			
			@Override
			protected IModel<MemoryPoolMXBean> getListItemModel(IModel<? extends List<MemoryPoolMXBean>> listViewModel, int index) {
				// Wrapping each row's model lets ids like "usage.used" resolve against that row's
				// pool bean.
				return new CompoundPropertyModel(super.getListItemModel(listViewModel, index));
			}
		};
		
		add(poolBeans);
	}
	
	/**
	 * Label that formats long values as byte sizes, right-aligned.
	 */
	private static class BytesLabel extends Label {
		public BytesLabel(String id) {
			super(id);
			add(new AttributeModifier("style", "text-align: right"));
		}
		
		@Override
		public <C> IConverter<C> getConverter(Class<C> type) {
		
			// Matches both the primitive and the boxed type, since property resolution may ask for
			// either.
			if (type == long.class || type == Long.class) {
				return new IConverter() {
	
					@Override
					public Object convertToObject(String value, Locale locale) {
						// These labels only display values, so parsing text back is not supported.
						throw new UnsupportedOperationException();
					}
	
					@Override
					public String convertToString(Object value, Locale locale) {
						return FormatUtil.formatByteSize((Long)value);
					}
					
				};
			} else {
				return super.getConverter(type);
			}
		}
	}

}
