/*
 * Declares an actor built from a curation session, with a props factory that creates it from its
 * class.
 */
package com.draledor.adf.curation.actors

import akka.actor.{Actor, Props}
import com.draledor.adf.curation.CurationContext

class RegionWriterActor(session: CurationContext) extends Actor{
  override def receive = ???
}

object RegionWriterActor{
  def props(session: CurationContext):Props = Props(classOf[RegionWriterActor], session)
}
