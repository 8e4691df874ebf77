package com.draledor.adf.curation.actors

import akka.actor.{Props, Actor}
import com.draledor.adf.curation.CurationContext

/**
 * Props built with classOf resolve this constructor reflectively; pass no arguments.
 */
class RelationActor extends Actor{
  override def receive = ???
}

object RelationActor{
  // RelationActor has no constructor parameters, so the session is not passed on
  def props(session: CurationContext):Props = Props(classOf[RelationActor])
}
