/*
 * Starts a Spring context whose scheduler runs ContextJob, and each run hands its Scheduler to the
 * test through RUNS. The test then checks the application context reachable from the scheduler
 * context, the pool size, and that closing the context shuts the scheduler down.
 */
package com.pingan.pafa.pizza.quartz;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PizzaSchedulerFactoryBeanTest {

	/**
	 * This is static so the job instance Quartz creates and the test share the same queue.
	 */
	static final BlockingQueue<Scheduler> RUNS = new ArrayBlockingQueue<>(4);

	@Test
	public void jobFindsTheApplicationContext() throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("com/pingan/pafa/pizza/quartz/quartz.spring.xml");
		Scheduler scheduler = RUNS.poll(10, TimeUnit.SECONDS);
		SchedulerContext sc = scheduler.getContext();
		// The lookup takes two steps: the scheduler context stores, under
		// KEY_APPLICATION_CONTEXT_KEY, the name of the entry that holds the context.
		assertSame(context, sc.get(sc.getString(PizzaSchedulerFactoryBean.KEY_APPLICATION_CONTEXT_KEY)));
		assertTrue(scheduler.getMetaData().getThreadPoolSize() == 3);
		context.close();
		assertTrue(scheduler.isShutdown());
	}

	public static class ContextJob implements Job {
		public void execute(JobExecutionContext job) {
			RUNS.add(job.getScheduler());
		}
	}
}
