// Stand-in de la biblioteca Humla (cliente Mumble): modelo de canales, usuarios y mensajes.
package se.lublin.humla.model

import android.os.Parcel
import android.os.Parcelable
import se.lublin.humla.protobuf.Mumble

interface IChannel {
    val id: Int
    val name: String?
    val users: List<IUser>
    val subchannels: List<IChannel>
}

interface IUser {
    val session: Int
    val name: String?
    val comment: String?
    val talkState: TalkState
}

interface IMessage {
    val actor: Int
    val message: String?
}

enum class TalkState { TALKING, PASSIVE, WHISPERING, SHOUTING }

interface WhisperTarget {
    fun createTarget(): Mumble.VoiceTarget.Target
    fun getName(): String
}

class Server(
    val id: Long, val name: String, val host: String, val port: Int,
    val username: String, val password: String,
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeLong(id); p.writeString(name); p.writeString(host); p.writeInt(port)
        p.writeString(username); p.writeString(password)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Server> {
            override fun createFromParcel(p: Parcel) = Server(
                p.readLong(), p.readString()!!, p.readString()!!, p.readInt(), p.readString()!!, p.readString()!!
            )
            override fun newArray(n: Int) = arrayOfNulls<Server>(n)
        }
    }
}
