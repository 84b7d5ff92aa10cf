/*
 * Lists every JVM thread in a Wicket panel using the platform ThreadMXBean, which sits behind a
 * detachable default model and is reached through getMXBean. The deadlock ids and the sorted
 * ThreadInfo list are LoadableDetachableModels, so each is fetched at most once per request and
 * fetched again on the next one. Each list row is an MxThreadView fragment whose labels bind by
 * component id to ThreadInfo properties through a per-item CompoundPropertyModel. A row's stack
 * and lock details can be shown or hidden by Ajax. The download link serves a plain-text dump
 * built by DeadlockInfoResource.
 */
package com.garvozo.ignition.gateway.web.pages.config.systemconsole;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.link.ResourceLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.resource.ContentDisposition;
import org.apache.wicket.request.resource.ResourceStreamResource;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.apache.wicket.util.time.Duration;

public class ThreadViewer extends Panel
{

	/**
	 * Sorts threads by name, ignoring case. Both the on-page list and the text dump use it, so
	 * they appear in the same order.
	 */
	private final static Comparator<ThreadInfo> THREAD_COMPARATOR = (o1,o2) -> o1.getThreadName().compareToIgnoreCase(o2.getThreadName());

	/**
	 * Prints whether per-thread CPU time is supported and enabled on this JVM.
	 */
	public static final void main(String[] args)
	{
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();

		System.out.println("supported? " + bean.isThreadCpuTimeSupported() + ", enabled? " + bean.isThreadCpuTimeEnabled());
	}

	/**
	 * The label's text model and its isVisible both read this model, so findDeadlockedThreads runs
	 * once per request. It returns null when no threads are deadlocked, which the label treats as
	 * hidden.
	 */
	LoadableDetachableModel<long[]> deadlocks = new LoadableDetachableModel<long[]>() {
		@Override
		protected long[] load()
		{
			return getMXBean().findDeadlockedThreads();
		}
	};
	ListView mxList;
	public ThreadViewer(String id)
	{
		super(id);

		setDefaultModel(new CompoundPropertyModel<ThreadMXBean>(new LoadableDetachableModel<ThreadMXBean>() {
			@Override
			protected ThreadMXBean load()
			{
				return ManagementFactory.getThreadMXBean();
			}
		}));

		add(new Label("deadlocks", new AbstractReadOnlyModel<String>() {
			@Override
			public String getObject()
			{
				long[] d = deadlocks.getObject();
				return d == null ? "" : Arrays.toString(d);
			}
		}) {
			@Override
			public boolean isVisible()
			{
				long[] d = deadlocks.getObject();
				return d != null && d.length > 0;
			}
		});

		mxList = new ListView<ThreadInfo>("mxthreads", new LoadableDetachableModel<List<ThreadInfo>>() {
			@Override
			protected List<ThreadInfo> load()
			{

				// Passing true twice includes locked monitors and ownable synchronizers, which
				// buildThreadInfo later prints.
				ThreadInfo[] arr = getMXBean().dumpAllThreads(true,true);
				Arrays.sort(arr,THREAD_COMPARATOR);

				return Arrays.asList(arr);
			}
		}) {

			@Override
			protected void populateItem(ListItem<ThreadInfo> item)
			{
				// Odd indexes (1, 3, 5…) get the "odd" CSS class, giving alternating row styling.
				item.add(new MxThreadView("viewer", item.getIndex() % 2 == 1));
			}


			// The ListItem's own tag is left out of the output, so only the fragment markup
			// reaches the page.
			protected ListItem<ThreadInfo> newItem(int index, IModel<ThreadInfo> itemModel) {
				ListItem<ThreadInfo> item = super.newItem(index, itemModel);
				item.setRenderBodyOnly(true);
				return item;
			}

			@Override
			protected IModel<ThreadInfo> getListItemModel(IModel<? extends List<ThreadInfo>> listViewModel, int index)
			{
				// The item model starts with the ThreadInfo that was already loaded. The
				// CompoundPropertyModel lets labels with ids such as "threadName" resolve to
				// getThreadName on it.
				return new CompoundPropertyModel<>(new ThreadInfoModel(listViewModel.getObject().get(index)));
			}
		};
		add(mxList);

		add(new ResourceLink("dump-link", new DeadlockInfoResource()));
	}

	/**
	 * Keeps only the thread id, so after a detach the next access loads fresh ThreadInfo for that
	 * thread.
	 */
	private class ThreadInfoModel extends LoadableDetachableModel<ThreadInfo>
	{
		long id;
		public ThreadInfoModel(ThreadInfo info)
		{
			super(info);
			id = info.getThreadId();
		}

		@Override
		protected ThreadInfo load()
		{
			// For a thread that is no longer alive the MXBean returns a null element, which
			// buildThreadInfo shows as "terminated".
			return getMXBean().getThreadInfo(new long[] { id }, true,true)[0];
		}
	}

	ThreadMXBean getMXBean()
	{
		// The default model holds the ThreadMXBean set in the constructor
		return (ThreadMXBean) getDefaultModelObject();
	}

	/**
	 * Builds an XML document with one thread element per live thread, holding its name, state,
	 * daemon flag and stack frames, and serves it as a non-cached attachment.
	 */
	private static class ThreadDumpResource extends ResourceStreamResource
	{

		ThreadDumpResource()
		{
			setFileName("thread-dump.xml");
			setContentDisposition(ContentDisposition.ATTACHMENT);
			setCacheDuration(Duration.NONE);
		}

		private String createDump()
		{
			StringBuilder sb = new StringBuilder();

			XMLUtil.printXMLHead(sb);

			sb.append("<threads>\n");

			Map<Thread,StackTraceElement[]> traces = Thread.getAllStackTraces();
			for (Map.Entry<Thread,StackTraceElement[]> entry : traces.entrySet()) {
				Thread t = entry.getKey();
				StackTraceElement[] elms = entry.getValue();

				sb.append("\t<thread>\n");
				append(sb, "name", t.getName());
				append(sb, "name", t.getState().toString());
				append(sb, "daemon",Boolean.toString(t.isDaemon()));


				// A thread with no stack frames gets a single trace element marked unknown="true"
				// instead of an empty list.
				if (elms == null || elms.length == 0) {
					sb.append("\t\t<trace unknown=\"true\"/>\n");
				} else {
					sb.append("\t\t<trace>\n");
					for (StackTraceElement elm : elms) {
						sb.append("\t");
						append(sb, "elm", elm.toString());
					}
					sb.append("\t\t</trace>\n");
				}
				sb.append("\t</thread>\n");
			}

			sb.append("</threads>");
			return sb.toString();
		}
		/**
		 * Writes one indented element with the value placed between the tags as given. A null
		 * value becomes an empty element.
		 */
		private void append(StringBuilder sb, String elm, String value)
		{
			sb.append("\t\t<").append(elm).append(">");
			sb.append(value == null ? "" : value);
			sb.append("</").append(elm).append(">\n");

		}
		@Override
		public IResourceStream getResourceStream()
		{
			StringResourceStream stream = new StringResourceStream(createDump(), "text/xml");
			stream.setCharset(StandardCharsets.UTF_8);
			return stream;
		}
	}

	/**
	 * One thread row. showStack is per-row state that the component keeps across Ajax requests,
	 * and it controls both the stack visibility and the show/hide link text.
	 */
	private class MxThreadView extends Fragment
	{
		boolean showStack = false;

		WebMarkupContainer stackWrapper,viewRow;

		public MxThreadView(String id, boolean odd)
		{
			super(id, "mx-tview", ThreadViewer.this);
			// The performance monitor gives a fraction, which is shown as a percentage. For
			// example, 0.1234 becomes "12.34%", and any negative value means unavailable and shows
			// "n/a".
			IModel<String> cpuModel = new AbstractReadOnlyModel<String>() {
				@Override
				public String getObject()
				{
					IgnitionGateway context = IgnitionGateway.get();
					ThreadInfo thread = getThreadInfo();
					double threadCpuUsage = context.getPerformanceMonitor().getThreadCpuUsage(thread.getThreadId());
					if (threadCpuUsage < 0) return "n/a";
					return String.format("%.2f%%", threadCpuUsage * 100);
				}
			};

			Label name = new Label("threadName");
			Label threadId = new Label("threadId");
			Label cpu = new Label("threadCPU", cpuModel);
			// Adds the class "idlethread" only when the rendered text is exactly "0.00%".
			cpu.add(new AttributeAppender("class", new AbstractReadOnlyModel<String>() {
				@Override
				public String getObject()
				{
					if ("0.00%".equals(cpu.getDefaultModelObjectAsString()))
						return "idlethread";
					else
						return "";
				}
			}," "));
			Label state = new Label("threadState");
			state.add(new AttributeAppender("class", new AbstractReadOnlyModel<String>() {
				@Override
				public String getObject()
				{
					// Adds a class built from the state name, for example "threadstate-WAITING".
					return "threadstate-" + state.getDefaultModelObjectAsString();
				}
			}, " "));
			if (odd)
			{
				name.add(new CSSAttributeAppender("odd"));
				threadId.add(new CSSAttributeAppender("odd"));
				cpu.add(new CSSAttributeAppender("odd"));
				state.add(new CSSAttributeAppender("odd"));
			}


			add(name);
			add(threadId);
			add(cpu);
			add(state);

			viewRow = new WebMarkupContainer("viewrow");
			viewRow.setOutputMarkupId(true);
			// The id and placeholder tag let Ajax replace this row.
			viewRow.setOutputMarkupPlaceholderTag(true);
			AjaxLink viewLink = new AjaxLink("view") {
				@Override
				public void onClick(AjaxRequestTarget target)
				{
					// The flag is toggled before both containers are added to the target. The
					// wrapper appears or disappears, and the row is repainted because its
					// show/hide text depends on the flag.
					setShowStack(! isShowStack());
					target.add(stackWrapper);
					target.add(viewRow);
				}
			};
			viewLink.add(new Label("view-text", new AbstractReadOnlyModel<String>() {
				@Override
				public String getObject()
				{
					return getString("words." + (isShowStack() ? "hide" : "show"));
				}
			}));
			viewRow.add(viewLink);
			if (odd)
				viewRow.add(new CSSAttributeAppender("odd"));
			add(viewRow);

			stackWrapper = new WebMarkupContainer("stack-wrapper") {
				@Override
				public boolean isVisible()
				{
					return isShowStack();
				}
			};

			// When hidden, the wrapper still writes a placeholder tag, so Ajax has an element to
			// replace once it becomes visible.
			stackWrapper.setOutputMarkupPlaceholderTag(true);
			stackWrapper.setOutputMarkupId(true);

			MultiLineLabel stack = new MultiLineLabel("stack", new AbstractReadOnlyModel() {
				@Override
				public Object getObject()
				{
					return buildThreadInfo(getThreadInfo());
				}
			});
			// Escaping is turned off so the <u> and <i> tags produced by buildThreadInfo render as
			// markup.
			stack.setEscapeModelStrings(false);
			if (odd)
				stack.add(new CSSAttributeAppender("odd"));
			stackWrapper.add(stack);
			add(stackWrapper);

		}

		/**
		 * The parent is the ListItem, whose model is the CompoundPropertyModel over a
		 * ThreadInfoModel, so this gives the current or reloaded ThreadInfo.
		 */
		ThreadInfo getThreadInfo()
		{
			return (ThreadInfo) getParent().getDefaultModelObject();
		}

		public boolean isShowStack()
		{
			return showStack;
		}

		public void setShowStack(boolean showStack)
		{
			this.showStack = showStack;
		}
	}

	/**
	 * A Locking section is written only when the thread owns a monitor or synchronizer or is
	 * waiting on a lock. A lock owner id of -1 means no owner is reported, so no "owned by" text
	 * is added. An empty stack prints the localized "unknown" word in italics.
	 */
	private String buildThreadInfo(ThreadInfo threadInfo)
	{
		if (threadInfo == null)
			return "terminated";

		StringBuilder sb = new StringBuilder();
		MonitorInfo[] monitors = threadInfo.getLockedMonitors();
		LockInfo[] locks = threadInfo.getLockedSynchronizers();
		LockInfo waitingFor = threadInfo.getLockInfo();
		long waitingForId = threadInfo.getLockOwnerId();

		if (monitors.length + locks.length > 0 || waitingFor != null)
		{
			sb.append("<u>Locking</u>\n");
			for (MonitorInfo mi : monitors)
				sb.append("Owns monitor ").append(mi.toString()).append("\n");
			for (LockInfo mi : locks)
				sb.append("Owns synchronizer ").append(mi.toString()).append("\n");
			if (waitingFor != null)
			{
				sb.append("Waiting for ").append(waitingFor.toString());
				if (waitingForId != -1)
					sb.append(" (owned by " + waitingForId + ")");
				sb.append("\n");
			}
			sb.append("\n\n");
		}

		StackTraceElement[] stack = threadInfo.getStackTrace();
		sb.append("<u>Stack</u>\n");
		if (stack == null || stack.length == 0)
		{
			sb.append("<i>").append(BundleUtil.get().getString(getLocale(), "words.unknown")).append("</i>");
		}
		else
		{
			for (StackTraceElement elm : stack)
				sb.append(elm.toString()).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Builds the plain-text dump. It starts with a version header, then lists any deadlocked
	 * thread ids, then gives each thread's header, owned locks, awaited lock and stack frames.
	 */
	public static class DeadlockInfoResource extends ResourceStreamResource
	{

		public DeadlockInfoResource()
		{
			setFileName("thread-dump.txt");
			setContentDisposition(ContentDisposition.ATTACHMENT);
			setCacheDuration(Duration.NONE);
		}
		private String createDump()
		{
			// Lines end with the platform line separator instead of a fixed "\n".
			String nl = System.getProperty("line.separator");
			StringBuilder sb = new StringBuilder();
			Formatter f = new Formatter(sb);

			sb.append(String.format("Ignition v%s",IgnitionGateway.get().getVersion())).append(nl).append(nl);


			long[] deadlocks = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
			if (deadlocks != null && deadlocks.length > 0) {
				sb.append("Deadlock detected! The following threads are involved in a deadlock:").append(nl);
				sb.append("\t").append(Arrays.toString(deadlocks)).append(nl).append(nl);
			}

			// Maps live Thread objects by id so each thread's daemon flag can be read. A thread
			// that ended between the two snapshots has no entry and is printed without the "Daemon
			// " prefix.
			Map<Long,Thread> tMap = new HashMap<>();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				tMap.put(t.getId(), t);
			}

			ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
			Arrays.sort(threads,THREAD_COMPARATOR);

			for (ThreadInfo ti : threads)
			{
				Thread thread = tMap.get(ti.getThreadId());
				if (thread != null)
				{
					if (thread.isDaemon())
						f.format("Daemon ");
				}

				// The Formatter writes into the same StringBuilder, so its output and the
				// sb.append calls appear in call order. A header looks like "Daemon Thread
				// [worker] id=12, (WAITING) (native)".
				f.format("Thread [%s] id=%d, (%s)",ti.getThreadName(), ti.getThreadId(), ti.getThreadState());
				if (ti.isInNative())
					sb.append(" (native)");
				sb.append(nl);

				MonitorInfo[] monitors = ti.getLockedMonitors();
				LockInfo[] locks = ti.getLockedSynchronizers();
				for (MonitorInfo mi : monitors)
					sb.append("\towns monitor: ").append(mi.toString()).append(nl);
				for (LockInfo mi : locks)
					sb.append("\towns synchronizer: ").append(mi.toString()).append(nl);
				LockInfo waitingFor = ti.getLockInfo();
				long waitingForId = ti.getLockOwnerId();
				if (waitingFor != null)
				{
					sb.append("\twaiting for: ").append(waitingFor.toString());
					if (waitingForId != -1)
						sb.append(" (owned by " + waitingForId + ")");
					sb.append(nl);
				}

				StackTraceElement[] stack = ti.getStackTrace();
				// A thread with no frames gets only its header and lock lines.
				if (stack != null && stack.length > 0)
					for (StackTraceElement elm : stack)
						sb.append("\t").append(elm.toString()).append(nl);
			}

			return sb.toString();
		}
		@Override
		public IResourceStream getResourceStream()
		{
			StringResourceStream stream = new StringResourceStream(createDump(), "text/plain");
			stream.setCharset(StandardCharsets.UTF_8);
			return stream;
		}
	}

}
