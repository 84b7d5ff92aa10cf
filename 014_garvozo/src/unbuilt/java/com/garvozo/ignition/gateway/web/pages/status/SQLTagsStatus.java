/*
 * Builds a Wicket status panel with two expandable lists: the tag providers with their statistics,
 * and the subscription model grouped by source. Each list is fed by a LoadableDetachableModel that
 * asks the gateway tag manager for fresh data when it loads, so results are refetched after each
 * detach rather than kept between requests. Both lists are sorted case-insensitively by name or
 * source. Each item is drawn with a Fragment ("provider" or "model") taken from this panel's own
 * markup.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;
import com.garvozo.ignition.common.sqltags.model.TagProviderInformation;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscription;
import com.garvozo.ignition.gateway.web.components.HorizontalInfoTable;
import com.garvozo.ignition.gateway.web.components.StatMetricTable;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;

public class SQLTagsStatus extends Panel {

    public SQLTagsStatus(String id) {
        super(id);
		
		add(new StatusPanel<TagProviderMeta>("providers", "Status.SQLTags.ProvidersHeader", new LoadableDetachableModel<List<TagProviderMeta>>() {
            protected List<TagProviderMeta> load() {
                List<TagProviderMeta> meta = SRContext.get().getTagManager().getProviderInformation();
                // A null provider list from the tag manager is returned as null, with no filtering
                // or sorting.
                if (meta != null) {
                    List<TagProviderMeta> filtered = new ArrayList<TagProviderMeta>();
                    for (TagProviderMeta m : meta) {
                        // providers with flag 256 set are not listed
                        if (!m.isFlagSet(256))
                            filtered.add(m);
                    }

                    // Sorting ignores case, so "alpha" comes before "Beta", although plain
                    // compareTo would put 'B' (66) ahead of 'a' (97).
                    Collections.sort(filtered, new Comparator<TagProviderMeta>() {
                        public int compare(TagProviderMeta o1, TagProviderMeta o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    });

                    meta = filtered;
                }
                return meta;
            }
        }) {

            // Each provider item gets its own ProviderDisplay, which looks up that provider's
            // details again by name.
            protected Component newItemComponent(String id, TagProviderMeta modelObject) {
                return new ProviderDisplay(id, modelObject);
            }
        });
		
		add(new StatusPanel<SQLTSubscriptionData>("sqlt-subscription-model", "Status.SQLTags.SubscriptionModelHeader",
				new LoadableDetachableModel<List<SQLTSubscriptionData>>() {
					
					protected List<SQLTSubscriptionData> load() {
						Map<String, Set<TagSubscription>> subscriptions = SRContext.get().getTagManager().getSQLTSubscriptionModel().getAllSubscriptions();
						// The list is presized to the map's entry count because there is one
						// SQLTSubscriptionData per source key.
						List<SQLTSubscriptionData> models = new ArrayList<SQLTSubscriptionData>(subscriptions.size());
						for (Map.Entry<String, Set<TagSubscription>> entry : subscriptions.entrySet()) {
							models.add(new SQLTSubscriptionData(entry.getKey(), entry.getValue()));
						}
						// The order comes from SQLTSubscriptionData.compareTo, which compares
						// sources without regard to case.
						Collections.sort(models);
						return models;
					}
				}){

			// The subscription list starts collapsed, unlike the provider list.
			protected boolean isStartExpanded() {
				return false;
			}
			
			@Override
			protected Component newItemComponent(String id, SQLTSubscriptionData modelObject) {
				return new SubscriptionModelDisplay(id, modelObject);
			}
			
			@Override
			protected Component newItemNameLabel(String id, int itemIndex, SQLTSubscriptionData modelObject) {
				// The item header shows the source key, not the subscribed paths.
				return new Label(id, modelObject.getSource());
			}
		});
	}

    private class ProviderDisplay extends Fragment {

        ProviderDisplay(String id, TagProviderMeta meta) {
            super(id, "provider", SQLTagsStatus.this);
            // The model keeps only the provider name and fetches its TagProviderInformation
            // through getStatusInformation whenever it loads.
            setDefaultModel(new ProviderInfoModel(meta.getName()));

            // The PropertyModel reads "properties" from whatever the provider model holds at
            // render time.
            HorizontalInfoTable infoTable = new HorizontalInfoTable("info-table", new PropertyModel(getDefaultModel(), "properties"));
            add(infoTable);

            StatMetricTable statTable = new StatMetricTable("stat-metric-table");
            add(statTable);

            // Metrics are added only here, from the information loaded while the fragment is
            // built. If that information is null, the stat table gets no metrics.
            TagProviderInformation info = getModelObject();
            if (info != null) {
                for (Map.Entry<String, StatMetric> entry : info.getStatMetrics().entrySet()) {
                    statTable.addMetric(entry.getKey(), entry.getValue());
                }
            }

            // The scan-class rows come from the "scanClassInfo" property of the same provider
            // model.
            add(new ListView<BasicInformation>("scanclasses",
                    new PropertyModel(getDefaultModel(), "scanClassInfo")) {

                protected void populateItem(ListItem<BasicInformation> item) {
                    // The label's PropertyModel wraps the item's current BasicInformation object
                    // directly, not the item's model.
                    item.add(new Label("sc-title", new PropertyModel(item.getDefaultModelObject(), "name")));
                    item.add(new HorizontalInfoTable("sc-details",
                            new PropertyModel(item.getDefaultModelObject(), "properties")));
                }
            });
        }

        /**
         * This returns null when the tag manager has no status information for the provider's
         * name.
         */
        public TagProviderInformation getModelObject() {
            return (TagProviderInformation) getDefaultModelObject();
        }

        /**
         * Only the provider name is stored here. The full information is loaded on demand through
         * the tag manager.
         */
        private class ProviderInfoModel extends LoadableDetachableModel<TagProviderInformation> {
            String providerName;

            public ProviderInfoModel(String providerName) {
                this.providerName = providerName;
            }

            @Override
            protected TagProviderInformation load() {
                return SRContext.get().getTagManager().getStatusInformation(providerName);
            }
        }
    }
	
	private class SubscriptionModelDisplay extends Fragment {
		
		SubscriptionModelDisplay(String id, SQLTSubscriptionData modelEntry) {
			super(id, "model", SQLTagsStatus.this);
			
			// The path list is handed to the ListView as a fixed list, so it is not reloaded on
			// its own.
			List<String> subscriptions = modelEntry.getPaths();
			
			add(new ListView<String>("subscriptions", subscriptions) {
				@Override
				protected void populateItem(ListItem<String> item) {
					item.add(new Label("sqltpath", item.getModelObject()));
				}
			});
		}
		
	}
	
	/**
	 * Holds one source's subscriptions reduced to their full path strings, for display and for
	 * sorting by source.
	 */
	private static class SQLTSubscriptionData implements Comparable<SQLTSubscriptionData> {
		
		private String source;
		private List<String> paths;
		
		public SQLTSubscriptionData(String source, Collection<TagSubscription> subscriptions) {
			this.source = source;
			// Paths keep the iteration order of the collection passed in. An empty collection
			// gives an empty list.
			this.paths = new ArrayList<String>();
			for (TagSubscription s : subscriptions) {
				paths.add(s.getPath().toStringFull());
			}
		}
		
		public String getSource() {
			return source;
		}
		
		public List<String> getPaths() {
			return paths;
		}
		
		/**
		 * Two entries whose sources differ only in case compare as equal (result 0).
		 */
		public int compareTo(SQLTSubscriptionData o) {
			return source.compareToIgnoreCase(o.getSource());
		}
	}
}
