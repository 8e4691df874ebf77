/*
 * Base class for the curation worker actors: every Exception from one of their children is logged
 * and escalated to the subclass's own parent.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.AbstractActor;
import akka.actor.AllForOneStrategy;
import akka.actor.SupervisorStrategy;
import akka.japi.pf.DeciderBuilder;

import com.draledor.adf.grid.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

public abstract class AdfAbstractActor extends AbstractActor  {

    @Override
    public SupervisorStrategy supervisorStrategy() {
        // A fresh strategy is built on each call; because decide only ever returns escalate, no
        // child is restarted here.
        return new AllForOneStrategy(0, Duration.create(5, TimeUnit.SECONDS),
                DeciderBuilder.match(Exception.class, e -> decide(e)).build());
    }

    private static SupervisorStrategy.Directive decide(Exception exception) throws Exception {
        LogUtil.getCoreLog().error("AbstractActor exception:", exception);
        return SupervisorStrategy.escalate();
    }
}
