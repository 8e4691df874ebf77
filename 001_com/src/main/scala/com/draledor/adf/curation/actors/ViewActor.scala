/*
 * Defines an actor that is created with a CurationContext, plus a props factory for it.
 */
package com.draledor.adf.curation.actors

import akka.actor.{Actor, Props}
import com.draledor.adf.curation.CurationContext

object ViewActor{
  def props(session: CurationContext) = Props(classOf[ViewActor], session)
}

class ViewActor(session: CurationContext) extends Actor{
  override def receive = ???
}
