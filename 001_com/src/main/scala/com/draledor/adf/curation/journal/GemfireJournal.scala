/**
  * Akka persistence journal plugin intended for Gemfire storage.
  * None of the journal operations are implemented yet.
  */
package com.draledor.adf.curation.journal

import com.typesafe.config.Config
import akka.persistence.{AtomicWrite, PersistentRepr}
import akka.persistence.journal.AsyncWriteJournal

import scala.collection.immutable.Seq

/**
 * Akka creates a journal plugin by reflection and can pass its own config section to a constructor
 * taking one Config, so keep this constructor signature.
 */
class GemfireJournal(cfg:Config) extends AsyncWriteJournal {

  override def asyncWriteMessages(messages: Seq[AtomicWrite]) = ???

  override def asyncDeleteMessagesTo(persistenceId: String, toSequenceNr: Long) = ???

  override def asyncReplayMessages(persistenceId: String, fromSequenceNr: Long, toSequenceNr: Long, max: Long)(recoveryCallback: (PersistentRepr) =>
    Unit) = ???

  override def asyncReadHighestSequenceNr(persistenceId: String, fromSequenceNr: Long) = ???

}
