package com.draledor.adf.grid.support.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Holds the Spring contexts of this JVM: the main context, which learns of itself through an
 * ADFContext bean declared in it, the child contexts of hot-deployed jars (addChild) and those
 * with an ADFContext bean of their own under another parent. Beans
 * are looked up in the main context first, then in the children; a bean found nowhere is null.
 */
public class ADFContext implements ApplicationContextAware {

	private static volatile ApplicationContext mainContext;

	private static final List<ConfigurableApplicationContext> children = new CopyOnWriteArrayList<ConfigurableApplicationContext>();

	/**
	 * A context without parent becomes the main context; a context with a parent of its own (e.g. a
	 * Spring XD module's context under its container) is held as a child.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		if (applicationContext.getParent() == null) {
			mainContext = applicationContext;
		} else if (!children.contains(applicationContext)) {
			hold((ConfigurableApplicationContext) applicationContext);
		}
	}

	/**
	 * Called before the child is refreshed: its parent becomes the main context, and it is dropped
	 * from the holder when it closes.
	 */
	public static void addChild(final ConfigurableApplicationContext child) {
		child.setParent(mainContext);
		hold(child);
	}

	private static void hold(final ConfigurableApplicationContext child) {
		child.addApplicationListener(new ApplicationListener<ContextClosedEvent>() {
			@Override
			public void onApplicationEvent(ContextClosedEvent event) {
				if (event.getApplicationContext() == child) {
					children.remove(child);
				}
			}
		});
		children.add(child);
	}

	public static <T> T getBean(Class<T> klass) {
		for (ApplicationContext ctx : contexts()) {
			if (ctx.getBeanNamesForType(klass).length > 0) {
				return ctx.getBean(klass);
			}
		}
		return null;
	}

	public static <T> T getBean(String name, Class<T> klass) {
		for (ApplicationContext ctx : contexts()) {
			if (ctx.containsBean(name)) {
				return ctx.getBean(name, klass);
			}
		}
		return null;
	}

	/**
	 * All beans of the type, those of the main context first.
	 */
	public static <T> Iterator<T> getBeans(Class<T> klass) {
		List<T> beans = new ArrayList<T>();
		for (ApplicationContext ctx : contexts()) {
			beans.addAll(ctx.getBeansOfType(klass).values());
		}
		return beans.iterator();
	}

	/**
	 * The main context (if any) and the children that are refreshed and not closed.
	 */
	private static List<ApplicationContext> contexts() {
		List<ApplicationContext> list = new ArrayList<ApplicationContext>();
		if (mainContext != null) {
			list.add(mainContext);
		}
		for (ConfigurableApplicationContext child : children) {
			if (child.isActive()) {
				list.add(child);
			}
		}
		return list;
	}
}
